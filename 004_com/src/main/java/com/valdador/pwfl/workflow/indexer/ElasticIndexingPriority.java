package com.valdador.pwfl.workflow.indexer;

public enum ElasticIndexingPriority {

}
