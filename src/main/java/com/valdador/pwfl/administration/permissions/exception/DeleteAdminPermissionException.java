/*
 * Unchecked exception carrying only a message, so callers need not declare it.
 */
package com.valdador.pwfl.administration.permissions.exception;

public class DeleteAdminPermissionException extends RuntimeException {
	
	public DeleteAdminPermissionException(String message) {
		super(message);
	}
	
}
