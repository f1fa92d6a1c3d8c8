package com.valdador.pwfl.workflow.activity.indexer;

import java.util.List;
import java.util.Map;

/**
 * Indexing of activities in the search index (Elasticsearch): queued or at once.
 */
public interface ActivityIndexingService {

	/**
	 * Queues the indexing of one activity.
	 */
	void indexAsync(String processId, String activityId, boolean forceSharkService);

	/**
	 * Indexes one activity at once.
	 */
	void indexSync(String processId, String activityId, boolean forceSharkService, boolean checkProcessing);

	/**
	 * Indexes at once the activities given by process id.
	 */
	void indexSync(Map<String, List<String>> activityIds, boolean forceSharkService);
}
