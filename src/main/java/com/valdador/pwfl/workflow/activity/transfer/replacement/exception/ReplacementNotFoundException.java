/*
 * Unchecked exception that carries only a caller-supplied message and no cause.
 */
package com.valdador.pwfl.workflow.activity.transfer.replacement.exception;

public class ReplacementNotFoundException extends RuntimeException {
    public ReplacementNotFoundException(String message) {
        super(message);
    }
}
