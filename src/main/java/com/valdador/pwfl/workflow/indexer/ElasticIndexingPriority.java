package com.valdador.pwfl.workflow.indexer;

/**
 * Priority of an indexing request in the Elasticsearch queue, stored as its number.
 */
public enum ElasticIndexingPriority {
	LOW(0),
	NORMAL(1),
	HIGH(2);

	private final int priority;

	ElasticIndexingPriority(int priority) {
		this.priority = priority;
	}

	public Integer getPriority() {
		return priority;
	}
}
