/*
 * Unchecked exception carrying a message, for an operation panel that cannot be found.
 */
package com.valdador.pwfl.view.exception;

public class OperationPanelNotFoundException extends RuntimeException{
	
	public OperationPanelNotFoundException(String message) {
		super(message);
	}

}
