/*
 * Names the six open-activity lists, each with a camelCase value and a hyphenated path, e.g.
 * WAITING_TO_START gives waitingToStart and waiting-to-start. One-word entries use the same text
 * for both.
 */
package com.valdador.pwfl.workflow.activity;

/**
 * Lists of a user's open activities.
 */
public enum OpenUserActivityState implements UserActivityState {
	OPEN("open", "open"),
	NEW("new", "new"),
	RUNNING("running", "running"),
	WAITING_TO_START("waitingToStart", "waiting-to-start"),
	IN_SUBSTITUTION("inSubstitution", "in-substitution"),
	EXCEEDED_DEADLINE("exceededDeadline", "exceeded-deadline");

	private final String value;
	private final String path;

	OpenUserActivityState(String value, String path) {
		this.value = value;
		this.path = path;
	}

	@Override
	public String getValue() {
		return value;
	}

	@Override
	public String getPath() {
		return path;
	}
}
