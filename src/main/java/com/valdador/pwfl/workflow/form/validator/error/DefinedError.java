package com.valdador.pwfl.workflow.form.validator.error;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

/**
 * Error text set on a validator in the form definition, already evaluated for the activity.
 */
@Getter
@RequiredArgsConstructor
public class DefinedError {

	private final String message;
}
