/*
 * Checked exception declared by ActivityService.openActivity and suspendActivity for an activity
 * that is already completed.
 */
package com.valdador.pwfl.workflow.activity.exception;

public class ActivityAlreadyCompletedException extends Exception {

	private static final long serialVersionUID = 1L;

	public ActivityAlreadyCompletedException() {
		super();
	}

	public ActivityAlreadyCompletedException(String message) {
		super(message);
	}
}
