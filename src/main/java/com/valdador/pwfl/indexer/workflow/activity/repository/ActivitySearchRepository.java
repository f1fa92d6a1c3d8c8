/*
 * Runs activity searches against the activity index. Each method turns the ElasticSearchModel into
 * a query with the inherited queryConverter and passes it, with the model's sorters and response
 * fields, to a DocumentSearchRepository helper typed for ActivityModel. Paging comes in two forms:
 * offset-based paging with from and size, and search-after paging, which continues from the sort
 * values of the last hit on the previous page.
 */
package com.valdador.pwfl.indexer.workflow.activity.repository;

import co.elastic.clients.elasticsearch._types.FieldValue;
import co.elastic.clients.elasticsearch._types.query_dsl.Query;

import com.valdador.pwfl.elastic.search.model.ElasticSearchModel;
import com.valdador.pwfl.indexer.model.IndexPrefix;
import com.valdador.pwfl.indexer.repository.DocumentSearchRepository;
import com.valdador.pwfl.indexer.repository.SearchRepository;
import com.valdador.pwfl.indexer.workflow.activity.model.ActivityModel;
import com.valdador.pwfl.search.CountedResult;

import java.util.List;

import org.springframework.stereotype.Service;

@Service
public class ActivitySearchRepository extends DocumentSearchRepository implements SearchRepository {

    @Override
    public List<ActivityModel> search(ElasticSearchModel elasticSearchModel, int from, int size) {
        Query query = queryConverter.convert(elasticSearchModel);
        // The cast is unchecked; the helper's generic result is narrowed on the strength of the
        // ActivityModel class argument.
        return (List<ActivityModel>) searchByIndexAndQuery(IndexPrefix.ACTIVITY, query, ActivityModel.class, from, size, elasticSearchModel.getSorters(),
                elasticSearchModel.getResponseFields());
    }

    @Override
    public CountedResult<ActivityModel> searchCounted(ElasticSearchModel elasticSearchModel, int from, int size) {
        Query query = queryConverter.convert(elasticSearchModel);
        return (CountedResult<ActivityModel>) searchCountedByIndexAndQuery(IndexPrefix.ACTIVITY, query, ActivityModel.class, from, size, elasticSearchModel.getSorters(),
                elasticSearchModel.getResponseFields());
    }

    @Override
    public List<ActivityModel> search(ElasticSearchModel elasticSearchModel, List<FieldValue> searchAfterSorters, int size) {
        Query query = queryConverter.convert(elasticSearchModel);
        return (List<ActivityModel>) searchByIndexAndQuery(IndexPrefix.ACTIVITY, query, ActivityModel.class, searchAfterSorters, size, elasticSearchModel.getSorters(),
                elasticSearchModel.getResponseFields());
    }

    @Override
    public CountedResult<ActivityModel> searchCounted(ElasticSearchModel elasticSearchModel, List<FieldValue> searchAfterSorters, int size) {
        Query query = queryConverter.convert(elasticSearchModel);
        return (CountedResult<ActivityModel>) searchCountedByIndexAndQuery(IndexPrefix.ACTIVITY, query, ActivityModel.class, searchAfterSorters, size, elasticSearchModel.getSorters(),
                elasticSearchModel.getResponseFields());
    }

    @Override
    public long count(ElasticSearchModel elasticSearchModel) {
        // Counting uses only the converted query; sorters, paging and response fields play no
        // part.
        Query query = queryConverter.convert(elasticSearchModel);
        return countByIndexAndQuery(IndexPrefix.ACTIVITY, query);
    }
}
