/*
 * Unchecked exception whose only content is the message the caller supplies.
 */
package com.valdador.pwfl.workflow.process.internal.exception;

public class VariableNotExistsException extends RuntimeException{
	public VariableNotExistsException ( String message ) {
		super(message);
	} 
}
