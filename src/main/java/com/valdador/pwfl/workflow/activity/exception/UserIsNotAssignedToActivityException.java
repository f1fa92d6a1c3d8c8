/*
 * Checked exception declared by ActivityService.openActivity when the user is not assigned to the
 * activity.
 */
package com.valdador.pwfl.workflow.activity.exception;

public class UserIsNotAssignedToActivityException extends Exception {

	private static final long serialVersionUID = 1L;

	public UserIsNotAssignedToActivityException() {
		super();
	}

	public UserIsNotAssignedToActivityException(String message) {
		super(message);
	}
}
