package com.valdador.pwfl.workflow.activity;

/**
 * Outcome of an activity's completion, stored as its code in pm_activity_status.status_type
 * (the searches leave out status_type 1, the activities still being processed).
 */
public enum ActivityStatusType {
	SUCCESSFUL(0),
	PROCESSING(1),
	FAILED(2);

	private final int statusCode;

	ActivityStatusType(int statusCode) {
		this.statusCode = statusCode;
	}

	public int getStatusCode() {
		return statusCode;
	}

	/** The type with the given code; null for null or an unknown code. */
	public static ActivityStatusType createActivityStatus(Integer statusCode) {
		if (statusCode == null) {
			return null;
		}
		for (ActivityStatusType value : values()) {
			if (value.statusCode == statusCode) {
				return value;
			}
		}
		return null;
	}
}
