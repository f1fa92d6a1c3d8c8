/*
 * Variable-type resolving error for processes, catchable as ResolvingVariableTypeException.
 */
package com.valdador.pwfl.calendar.exception;

public class ResolvingProcessVariableTypeException extends ResolvingVariableTypeException {
    public ResolvingProcessVariableTypeException(String message) {
        super(message);
    }
}
