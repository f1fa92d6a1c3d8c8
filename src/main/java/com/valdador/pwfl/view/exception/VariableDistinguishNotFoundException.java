/*
 * Unchecked exception carrying only a message, so callers need not declare it.
 */
package com.valdador.pwfl.view.exception;

public class VariableDistinguishNotFoundException extends RuntimeException {
    public VariableDistinguishNotFoundException(String message) {
        super(message);
    }
}
