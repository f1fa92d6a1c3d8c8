package com.valdador.pwfl.workflow.activity.indexer;

import com.valdador.pwfl.util.SpringContext;

/**
 * Access to the activity indexing service for code that is no Spring bean (engine managers, hooks,
 * transaction synchronizations).
 */
public final class ActivityIndexingWrapper {

	private ActivityIndexingWrapper() {
	}

	public static ActivityIndexingService get() {
		return SpringContext.getBean(ActivityIndexingService.class);
	}
}
