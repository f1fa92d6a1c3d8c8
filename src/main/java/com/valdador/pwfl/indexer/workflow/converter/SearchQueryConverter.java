/*
 * Turns a search model into an Elasticsearch client query ready to be executed.
 */
package com.valdador.pwfl.indexer.workflow.converter;

import co.elastic.clients.elasticsearch._types.query_dsl.Query;

import com.valdador.pwfl.elastic.search.model.ElasticSearchModel;

public interface SearchQueryConverter {

    Query convert(ElasticSearchModel searchModel);
}
