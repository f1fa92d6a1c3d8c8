package com.valdador.pwfl.workflow.process.indexer;

import com.valdador.pwfl.util.SpringContext;

/**
 * Access to the process indexing service for code that is no Spring bean (engine managers, hooks,
 * transaction synchronizations).
 */
public final class ProcessIndexingWrapper {

	private ProcessIndexingWrapper() {
	}

	public static ProcessIndexingService get() {
		return SpringContext.getBean(ProcessIndexingService.class);
	}
}
