/*
 * Contract for advanced process searches run against Elasticsearch. Callers either pass a raw
 * search form with a sort variable and sort order, or pass an already built search model.
 */
package com.valdador.pwfl.search.elastic;

import co.elastic.clients.elasticsearch._types.FieldValue;

import com.valdador.pwfl.elastic.search.model.ElasticSearchModel;
import com.valdador.pwfl.web.search.model.SearchFormModelDto;

import java.util.List;

public interface ElasticAdvanceProcessSearchService {

    /**
     * Offset paging: returns up to size hits starting at position from, with results sorted by the
     * given view variable and order.
     */
    ElasticAdvanceProcessSearchResults search(SearchFormModelDto searchForm,
                                              int from,
                                              int size,
                                              String viewResultSortVariable,
                                              String viewResultSortOrder);

    /**
     * Search-after paging: returns the size hits that follow the sort values of the previous
     * page's last hit.
     */
    ElasticAdvanceProcessSearchResults search(SearchFormModelDto searchForm,
                                              List<FieldValue> searchAfterSorters,
                                              int size,
                                              String viewResultSortVariable,
                                              String viewResultSortOrder);

    /**
     * Same offset paging as above, but for a model that has already been converted from a form.
     */
    ElasticAdvanceProcessSearchResults search(ElasticSearchModel elasticSearchModel, int from, int size);

    ElasticAdvanceProcessSearchResults search(ElasticSearchModel elasticSearchModel,
                                              List<FieldValue> searchAfterSorters,
                                              int size);

    /**
     * Returns only the number of matches for the model, without fetching any hits.
     */
    long getCount(ElasticSearchModel elasticSearchModel);
}
