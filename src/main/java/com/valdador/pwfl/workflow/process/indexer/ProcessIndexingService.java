package com.valdador.pwfl.workflow.process.indexer;

import java.util.List;

import org.enhydra.shark.api.SharkTransaction;

/**
 * Indexing of processes in the search index (Elasticsearch): queued, at the end of an engine
 * transaction, or at once.
 */
public interface ProcessIndexingService {

	/**
	 * Queues the indexing of one process.
	 */
	void indexAsync(String processId, boolean forceSharkService);

	/**
	 * Queues the indexing of one process when the given engine transaction ends.
	 */
	void appendIndexAsync(SharkTransaction sharkTransaction, String processId);

	/**
	 * Indexes one process at once.
	 */
	void indexSync(String processId, boolean forceSharkService);

	/**
	 * Indexes the given processes at once.
	 */
	void indexSync(List<String> processIds, boolean forceSharkService);

	/**
	 * Removes the given processes and their activities from the index at once.
	 */
	void deleteWithActivitiesSync(List<String> processIds);
}
