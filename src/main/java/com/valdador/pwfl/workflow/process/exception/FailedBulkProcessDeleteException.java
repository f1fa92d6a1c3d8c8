package com.valdador.pwfl.workflow.process.exception;

import java.util.List;

/**
 * Some processes of a bulk delete could not be deleted; the others were. The message tells the ids that failed.
 */
public class FailedBulkProcessDeleteException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public FailedBulkProcessDeleteException(List<String> failedProcessIds) {
		super("Processes could not be deleted: " + failedProcessIds);
	}
}
