/*
 * Builds and runs Elasticsearch searches and counts over all indexes that share an IndexPrefix,
 * for subclasses that supply the query and result model. It offers two paging styles: offset
 * paging with from and size, and cursor paging with search_after. Each style comes in a plain form
 * and a counted form that asks for an exact total hit count. Every search goes through
 * createBaseSearchRequest, which applies the size, the ordered sort list, a source filter limited
 * to the requested fields and the configured timeout. The paging-specific part is added
 * afterwards, and the request is sent through ElasticClient.
 */
package com.valdador.pwfl.indexer.repository;

import co.elastic.clients.elasticsearch._types.FieldSort;
import co.elastic.clients.elasticsearch._types.FieldSortNumericType;
import co.elastic.clients.elasticsearch._types.FieldValue;
import co.elastic.clients.elasticsearch._types.NestedSortValue;
import co.elastic.clients.elasticsearch._types.SortOptions;
import co.elastic.clients.elasticsearch._types.SortOrder;
import co.elastic.clients.elasticsearch._types.mapping.FieldType;
import co.elastic.clients.elasticsearch._types.query_dsl.Query;
import co.elastic.clients.elasticsearch.core.CountRequest;
import co.elastic.clients.elasticsearch.core.SearchRequest;
import co.elastic.clients.elasticsearch.core.search.TrackHits;

import com.valdador.pwfl.administration.configuration.DefinedSystemParameter;
import com.valdador.pwfl.administration.configuration.SystemPropertiesBean;
import com.valdador.pwfl.elastic.search.model.ElasticSearchSort;
import com.valdador.pwfl.indexer.client.ElasticClient;
import com.valdador.pwfl.indexer.client.util.ElasticUtils;
import com.valdador.pwfl.indexer.model.AbstractDocumentModel;
import com.valdador.pwfl.indexer.model.IndexPrefix;
import com.valdador.pwfl.indexer.workflow.converter.SearchQueryConverter;
import com.valdador.pwfl.search.CountedResult;

import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

public abstract class DocumentSearchRepository {

    /**
     * These fields are injected by Spring, so the subclass must be a Spring-managed bean for
     * searches and counts to work.
     */
    @Autowired
    private ElasticClient elasticClient;
    @Autowired
    protected SearchQueryConverter queryConverter;
    @Autowired
    private SystemPropertiesBean systemPropertiesBean;

    /**
     * Offset paging: skips from hits and returns up to size models of the given class, without an
     * exact total.
     */
    protected List<? extends AbstractDocumentModel> searchByIndexAndQuery(IndexPrefix indexPrefix,
                                                                          Query query,
                                                                          Class<? extends AbstractDocumentModel> responseModel,
                                                                          int from,
                                                                          int size,
                                                                          List<ElasticSearchSort> sorters,
                                                                          List<String> responseFields) {
        return elasticClient.search(createSearchRequest(indexPrefix, query, from, size, sorters, responseFields, false), responseModel);
    }

    /**
     * Same request as the plain offset search but with total-hit tracking on, so the total the
     * cluster reports is exact instead of stopping at the default limit of 10000.
     */
    protected CountedResult<? extends AbstractDocumentModel> searchCountedByIndexAndQuery(IndexPrefix indexPrefix,
                                                                                          Query query,
                                                                                          Class<? extends AbstractDocumentModel> responseModel,
                                                                                          int from,
                                                                                          int size,
                                                                                          List<ElasticSearchSort> sorters,
                                                                                          List<String> responseFields) {
        return elasticClient.searchCounted(createSearchRequest(indexPrefix, query, from, size, sorters, responseFields, true), responseModel);
    }

    private SearchRequest createSearchRequest(IndexPrefix indexPrefix,
                                              Query query,
                                              int from,
                                              int size,
                                              List<ElasticSearchSort> sorters,
                                              List<String> responseFields,
                                              boolean trackTotalHits) {
        // Shared by both offset methods; the trackTotalHits flag is the only difference between
        // them.
        SearchRequest.Builder searchRequestBuilder = createBaseSearchRequest(indexPrefix, query, size, sorters, responseFields, trackTotalHits);
        // from is set only for offset paging; the search_after variant leaves it at the default.
        searchRequestBuilder.from(from);
        return searchRequestBuilder.build();
    }

    /**
     * Cursor paging: searchAfterSorters holds the sort values of the last hit of the previous
     * page, in the same order as the sorters, so the sorting must stay identical across pages.
     */
    protected List<? extends AbstractDocumentModel> searchByIndexAndQuery(IndexPrefix indexPrefix,
                                                                          Query query,
                                                                          Class<? extends AbstractDocumentModel> responseModel,
                                                                          List<FieldValue> searchAfterSorters,
                                                                          int size,
                                                                          List<ElasticSearchSort> sorters,
                                                                          List<String> responseFields) {
        return elasticClient.search(createSearchRequestByIndexAndQuery(indexPrefix, query, searchAfterSorters, size, sorters, responseFields, false), responseModel);
    }

    /**
     * Counted form of cursor paging, with total-hit tracking enabled.
     */
    protected CountedResult<? extends AbstractDocumentModel> searchCountedByIndexAndQuery(IndexPrefix indexPrefix,
                                                                                          Query query,
                                                                                          Class<? extends AbstractDocumentModel> responseModel,
                                                                                          List<FieldValue> searchAfterSorters,
                                                                                          int size,
                                                                                          List<ElasticSearchSort> sorters,
                                                                                          List<String> responseFields) {
        return elasticClient.searchCounted(createSearchRequestByIndexAndQuery(indexPrefix, query, searchAfterSorters, size, sorters, responseFields, true), responseModel);
    }

    private SearchRequest createSearchRequestByIndexAndQuery(IndexPrefix indexPrefix,
                                                             Query query,
                                                             List<FieldValue> searchAfterSorters,
                                                             int size,
                                                             List<ElasticSearchSort> sorters,
                                                             List<String> responseFields,
                                                             boolean trackTotalHits) {
        SearchRequest.Builder searchRequestBuilder = createBaseSearchRequest(indexPrefix, query, size, sorters, responseFields, trackTotalHits);
        // A null or empty cursor adds no search_after, which yields the first page.
        if (CollectionUtils.isNotEmpty(searchAfterSorters)) {
            searchRequestBuilder.searchAfter(searchAfterSorters);
        }
        return searchRequestBuilder.build();
    }

    private SearchRequest.Builder createBaseSearchRequest(IndexPrefix indexPrefix,
                                                          Query query,
                                                          int size,
                                                          List<ElasticSearchSort> sorters,
                                                          List<String> responseFields,
                                                          boolean trackTotalHits) {
        // The index pattern covers every index whose name starts with the prefix, the source
        // filter returns only responseFields, and the timeout is the configured number of seconds.
        SearchRequest.Builder searchRequestBuilder = new SearchRequest.Builder()
                .index(ElasticUtils.buildIndexName(indexPrefix, "*"))
                .query(query)
                .size(size)
                .sort(prepareSorters(sorters))
                .source(sourceBuilder -> sourceBuilder.filter(filterBuilder -> filterBuilder.includes(responseFields)))
                .timeout(systemPropertiesBean.getLong(DefinedSystemParameter.ELASTIC_REQUEST_TIMEOUT).toString() + "s");
        // Without this, Elasticsearch counts total hits accurately only up to 10000; the counted
        // searches need the exact figure.
        if (trackTotalHits) {
            searchRequestBuilder.trackTotalHits(TrackHits.of(builder -> builder.enabled(true)));
        }
        return searchRequestBuilder;
    }

    private List<SortOptions> prepareSorters(List<ElasticSearchSort> sorters) {
        // Sorters are ordered by position rather than by list order, so position decides sort
        // priority; the stable stream sort keeps list order among equal positions.
        List<ElasticSearchSort> sortedSorters = sorters.stream().sorted(Comparator.comparing(ElasticSearchSort::getPosition)).collect(Collectors.toList());
        return sortedSorters
                .stream()
                .map(sorter -> SortOptions.of(sortOptionsBuilder -> sortOptionsBuilder
                        .field(FieldSort.of(fieldSortBuilder -> {
                            // Example: a sorter on title.keyword_extra sorts on title.keyword,
                            // while status.keyword and amount are used unchanged.
                            String fieldName = sorter.getFieldName().endsWith(".keyword_extra")
                                    ? sorter.getFieldName().replace(".keyword_extra", ".keyword")
                                    : sorter.getFieldName();
                            // Any direction other than ASC, ignoring case, sorts descending.
                            // Missing values go first when ascending and last when descending, so
                            // in both directions they sit at the low end. The unmapped type lets
                            // indexes that lack the field sort without error, as keyword for
                            // .keyword names and long otherwise. A non-empty nested path sorts by
                            // values inside that nested object.
                            fieldSortBuilder
                                    .field(fieldName)
                                    .order(sorter.getSortDirection().equalsIgnoreCase("ASC") ? SortOrder.Asc : SortOrder.Desc)
                                    .missing(FieldValue.of(sorter.getSortDirection().equalsIgnoreCase("ASC") ? "_first" : "_last"))
                                    .unmappedType(fieldName.contains(".keyword") ? FieldType.Keyword : FieldType.Long)
                                    .nested(StringUtils.isNotEmpty(sorter.getNestedPath()) ? NestedSortValue.of(sortValue -> sortValue.path(sorter.getNestedPath())) : null);
                            // Non-keyword fields are compared as doubles, so a field mapped as
                            // different numeric types in different indexes still sorts on one
                            // scale. For example, amount gets unmapped type long and numeric type
                            // double, while title.keyword gets unmapped type keyword and no
                            // numeric type.
                            if (!fieldName.contains(".keyword")) {
                                fieldSortBuilder.numericType(FieldSortNumericType.Double);
                            }
                            return fieldSortBuilder;
                        }))))
                .collect(Collectors.toList());
    }

    /**
     * Returns the number of matches of the query across the prefix's indexes; unlike the searches,
     * it sets no timeout or sort.
     */
    protected long countByIndexAndQuery(IndexPrefix indexPrefix, Query query) {
        CountRequest countRequest = CountRequest.of(builder -> builder
                .index(ElasticUtils.buildIndexName(indexPrefix, "*"))
                .query(query));
        return elasticClient.count(countRequest);
    }
}
