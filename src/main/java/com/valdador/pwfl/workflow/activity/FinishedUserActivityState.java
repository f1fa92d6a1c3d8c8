package com.valdador.pwfl.workflow.activity;

/**
 * Lists of a user's finished activities, by the outcome of their completion.
 */
public enum FinishedUserActivityState implements UserActivityState {
	FINISHED("finished", "finished"),
	SUCCESSFUL("successful", "successful"),
	FAILED("failed", "failed"),
	PROCESSING("processing", "processing");

	private final String value;
	private final String path;

	FinishedUserActivityState(String value, String path) {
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
