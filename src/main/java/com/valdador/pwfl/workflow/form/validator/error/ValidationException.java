package com.valdador.pwfl.workflow.form.validator.error;

/**
 * Thrown when an activity cannot be accepted because its form did not pass validation.
 */
public class ValidationException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public ValidationException(ValidationErrors errors) {
		super("Form validation failed: " + errors.getErrors());
	}
}
