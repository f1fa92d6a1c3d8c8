/*
 * Spring service that answers searches over the PROCESS indices. Each method converts the
 * ElasticSearchModel into a Query with queryConverter. It then passes that query, the PROCESS
 * prefix, the ProcessModel class and the model's sorters and response fields to a base-class
 * method. Paging works either by offset (from and size) or by search-after, where the sort values
 * of the last hit on the previous page mark where the next page starts. The counted variants also
 * return a total.
 */
package com.valdador.pwfl.indexer.workflow.process.repository;

import co.elastic.clients.elasticsearch._types.FieldValue;
import co.elastic.clients.elasticsearch._types.query_dsl.Query;

import com.valdador.pwfl.elastic.search.model.ElasticSearchModel;
import com.valdador.pwfl.indexer.model.IndexPrefix;
import com.valdador.pwfl.indexer.repository.DocumentSearchRepository;
import com.valdador.pwfl.indexer.repository.SearchRepository;
import com.valdador.pwfl.indexer.workflow.process.model.ProcessModel;
import com.valdador.pwfl.search.CountedResult;

import java.util.List;

import org.springframework.stereotype.Service;

@Service
public class ProcessSearchRepository extends DocumentSearchRepository implements SearchRepository {

    @Override
    public List<ProcessModel> search(
            ElasticSearchModel elasticSearchModel,
            int from,
            int size
    ) {
        // The cast is unchecked, so an element of another type would fail only when it is read as
        // a ProcessModel.
        Query query = queryConverter.convert(elasticSearchModel);
        return (List<ProcessModel>) searchByIndexAndQuery(
                IndexPrefix.PROCESS,
                query,
                ProcessModel.class,
                from,
                size,
                elasticSearchModel.getSorters(),
                elasticSearchModel.getResponseFields()
        );
    }

    @Override
    public CountedResult<ProcessModel> searchCounted(ElasticSearchModel elasticSearchModel, int from, int size) {
        // Same query and paging as the offset search, but the result also carries a total.
        Query query = queryConverter.convert(elasticSearchModel);
        return (CountedResult<ProcessModel>) searchCountedByIndexAndQuery(
                IndexPrefix.PROCESS,
                query,
                ProcessModel.class,
                from,
                size,
                elasticSearchModel.getSorters(),
                elasticSearchModel.getResponseFields()
        );
    }

    /**
     * searchAfterSorters must list values in the same order as the model's sorters, and sorting
     * needs a stable tiebreaker for pages not to skip or repeat hits.
     */
    @Override
    public List<ProcessModel> search(
            ElasticSearchModel elasticSearchModel,
            List<FieldValue> searchAfterSorters,
            int size
    ) {
        Query query = queryConverter.convert(elasticSearchModel);
        return (List<ProcessModel>) searchByIndexAndQuery(
                IndexPrefix.PROCESS,
                query,
                ProcessModel.class,
                searchAfterSorters,
                size,
                elasticSearchModel.getSorters(),
                elasticSearchModel.getResponseFields()
        );
    }

    @Override
    public CountedResult<ProcessModel> searchCounted(
            ElasticSearchModel elasticSearchModel,
            List<FieldValue> searchAfterSorters,
            int size
    ) {
        // Search-after paging with a total added, using the same sort values as the uncounted
        // variant.
        Query query = queryConverter.convert(elasticSearchModel);
        return (CountedResult<ProcessModel>) searchCountedByIndexAndQuery(
                IndexPrefix.PROCESS,
                query,
                ProcessModel.class,
                searchAfterSorters,
                size,
                elasticSearchModel.getSorters(),
                elasticSearchModel.getResponseFields()
        );
    }

    @Override
    public long count(ElasticSearchModel elasticSearchModel) {
        // Only the query is used here; sorters, response fields and paging do not affect a count.
        Query query = queryConverter.convert(elasticSearchModel);
        return countByIndexAndQuery(
                IndexPrefix.PROCESS,
                query
        );
    }
}
