/*
 * Unchecked, message-only error for a variable whose type cannot be resolved.
 */
package com.valdador.pwfl.calendar.exception;

public class ResolvingVariableTypeException extends RuntimeException {
    public ResolvingVariableTypeException(String message) {
        super(message);
    }
}
