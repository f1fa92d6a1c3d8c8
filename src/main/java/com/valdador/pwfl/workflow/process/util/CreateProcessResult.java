package com.valdador.pwfl.workflow.process.util;

import lombok.Getter;
import lombok.Setter;

/**
 * Result of creating a process: the process and the activity its creator goes on with (none when
 * nothing is assigned to the creator).
 */
@Getter
@Setter
public class CreateProcessResult {

	private String processId;
	private String activityId;

	public CreateProcessResult(String processId) {
		this.processId = processId;
	}

	/**
	 * Whether the creator goes on with an open activity of the new process.
	 */
	public boolean isHasOpenActivity() {
		return activityId != null;
	}
}
