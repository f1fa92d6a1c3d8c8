package com.valdador.pwfl.workflow.form.validator.error;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

/**
 * Confirmation (message and title) set on a validator in the form definition, already evaluated
 * for the activity.
 */
@Getter
@RequiredArgsConstructor
public class DefinedConfirmation {

	private final String message;
	private final String title;
}
