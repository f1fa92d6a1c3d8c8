/*
 * Checked exception declared by ActivityService.openActivity for a suspended activity; callers
 * must catch or declare it.
 */
package com.valdador.pwfl.workflow.activity.exception;

public class ActivityIsSuspendedException extends Exception {

	private static final long serialVersionUID = 1L;

	public ActivityIsSuspendedException() {
		super();
	}

	public ActivityIsSuspendedException(String message) {
		super(message);
	}
}
