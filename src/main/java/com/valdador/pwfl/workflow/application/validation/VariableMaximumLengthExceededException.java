/*
 * Unchecked exception that only passes its message to RuntimeException and adds no state.
 */
package com.valdador.pwfl.workflow.application.validation;

public class VariableMaximumLengthExceededException extends RuntimeException {
    public VariableMaximumLengthExceededException(String message) {
        super(message);
    }
}
