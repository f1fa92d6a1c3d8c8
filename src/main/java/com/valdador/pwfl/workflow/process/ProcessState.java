package com.valdador.pwfl.workflow.process;

/**
 * States of a process as the workflow engine keeps them: the engine's state text
 * ("open.running", ...) and the state number stored in the processes table (STATE column).
 */
public enum ProcessState {
	RUNNING(1000000L, "open.running"),
	NOT_STARTED(1000002L, "open.not_running.not_started"),
	SUSPENDED(1000004L, "open.not_running.suspended"),
	COMPLETED(1000006L, "closed.completed"),
	TERMINATED(1000008L, "closed.terminated"),
	ABORTED(1000010L, "closed.aborted");

	private final long stateNumber;
	private final String stateText;

	ProcessState(long stateNumber, String stateText) {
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
	public static ProcessState getState(String state) {
		if (state == null) {
			return null;
		}
		String s = state.trim();
		for (ProcessState value : values()) {
			if (value.stateText.equalsIgnoreCase(s) || value.name().equalsIgnoreCase(s)
					|| String.valueOf(value.stateNumber).equals(s)) {
				return value;
			}
		}
		throw new IllegalArgumentException("Unknown state: " + state);
	}

	public static boolean isOpen(ProcessState state) {
		return state != null && state.stateText.startsWith("open");
	}
}
