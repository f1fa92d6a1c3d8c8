package com.valdador.pwfl.workflow.view;

/**
 * Which search a view evaluation must use: the database, Elasticsearch, or whichever the
 * settings choose (NONE).
 */
public enum ViewEvaluatorForceSearchType {
	NONE,
	DB,
	ELASTIC
}
