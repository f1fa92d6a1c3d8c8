package com.valdador.pwfl.workflow.activity;

/**
 * States of an activity as the workflow engine keeps them: the engine's state text
 * ("open.running", ...) and the state number stored in the activities table (STATE column).
 * PROCESSING is no engine state: it marks an activity whose completion is still being processed
 * (ActivityStatusType.PROCESSING).
 */
public enum ActivityState {
	RUNNING(1000001L, "open.running"),
	NOT_STARTED(1000003L, "open.not_running.not_started"),
	SUSPENDED(1000005L, "open.not_running.suspended"),
	COMPLETED(1000007L, "closed.completed"),
	TERMINATED(1000009L, "closed.terminated"),
	ABORTED(1000011L, "closed.aborted"),
	PROCESSING(0L, "processing");

	private final long stateNumber;
	private final String stateText;

	ActivityState(long stateNumber, String stateText) {
		this.stateNumber = stateNumber;
		this.stateText = stateText;
	}

	public long getStateNumber() {
		return stateNumber;
	}

	public String getStateText() {
		return stateText;
	}

	/**
	 * Finds the state by its engine text, its constant name or its state number; null for null,
	 * IllegalArgumentException for an unknown state.
	 */
	public static ActivityState getState(String state) {
		if (state == null) {
			return null;
		}
		String s = state.trim();
		for (ActivityState value : values()) {
			if (value.stateText.equalsIgnoreCase(s) || value.name().equalsIgnoreCase(s)
					|| String.valueOf(value.stateNumber).equals(s)) {
				return value;
			}
		}
		throw new IllegalArgumentException("Unknown state: " + state);
	}

	public static ActivityState getState(long stateNumber) {
		for (ActivityState value : values()) {
			if (value.stateNumber == stateNumber) {
				return value;
			}
		}
		return null;
	}

	public static boolean isOpen(ActivityState state) {
		return state != null && state.stateText.startsWith("open");
	}

	public static boolean isOpen(long stateNumber) {
		return isOpen(getState(stateNumber));
	}
}
