package com.valdador.pwfl.workflow.form.validator;

/**
 * Kind of message the process designer may configure for a validator: the error shown when the
 * validation fails, or a confirmation the user must accept.
 */
public enum ValidatorMessage {
	ERROR,
	CONFIRMATION
}
