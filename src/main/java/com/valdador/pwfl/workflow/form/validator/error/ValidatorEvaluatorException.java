package com.valdador.pwfl.workflow.form.validator.error;

/**
 * Thrown when running a validator fails.
 */
public class ValidatorEvaluatorException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public ValidatorEvaluatorException(Throwable cause) {
		super(cause);
	}
}
