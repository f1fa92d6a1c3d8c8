/*
 * Unchecked exception carrying a message, for an operation panel parameter that cannot be found.
 */
package com.valdador.pwfl.view.exception;

public class OperationPanelParameterNotFoundException extends RuntimeException{
	
	public OperationPanelParameterNotFoundException(String message) {
		super(message);
	}

}
