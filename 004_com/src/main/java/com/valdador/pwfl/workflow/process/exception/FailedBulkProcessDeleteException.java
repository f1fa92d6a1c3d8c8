package com.valdador.pwfl.workflow.process.exception;

import java.util.ArrayList;
import java.util.List;

/**
 * Some processes of a bulk delete could not be deleted; the others were. Tells the ids that failed.
 */
public class FailedBulkProcessDeleteException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	private final List<String> failedProcessIds;

	public FailedBulkProcessDeleteException(List<String> failedProcessIds) {
		super("Processes could not be deleted: " + failedProcessIds);
		this.failedProcessIds = new ArrayList<>(failedProcessIds);
	}

	public List<String> getFailedProcessIds() {
		return failedProcessIds;
	}
}
