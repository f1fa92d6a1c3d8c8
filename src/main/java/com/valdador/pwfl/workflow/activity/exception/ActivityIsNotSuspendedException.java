/*
 * Checked exception declared by both ActivityService.resumeActivity overloads for an activity that
 * is not suspended.
 */
package com.valdador.pwfl.workflow.activity.exception;

public class ActivityIsNotSuspendedException extends Exception {

	private static final long serialVersionUID = 1L;

	public ActivityIsNotSuspendedException() {
		super();
	}

	public ActivityIsNotSuspendedException(String message) {
		super(message);
	}
}
