package com.valdador.pwfl.workflow.view;

/**
 * A view cannot be evaluated (no user, no view, no right to it).
 */
public class ViewEvaluatorException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public ViewEvaluatorException(String message) {
		super(message);
	}
}
