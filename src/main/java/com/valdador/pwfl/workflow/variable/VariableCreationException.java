package com.valdador.pwfl.workflow.variable;

/**
 * The variables of a process or activity could not be created from its definition and context.
 */
public class VariableCreationException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public VariableCreationException(String message, Throwable cause) {
		super(message, cause);
	}
}
