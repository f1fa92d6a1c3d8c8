package com.valdador.pwfl.workflow.assignment;

import java.util.List;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

/**
 * Outcome of transferring assignments process by process: how many processes were transferred
 * and the ids of those that failed.
 */
@Getter
@RequiredArgsConstructor
public class TransferExecutionResult {

	private final long successfulTransfers;
	private final List<String> failedProcessIds;
}
