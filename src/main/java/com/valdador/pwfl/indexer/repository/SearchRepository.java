/*
 * Search contract over ElasticSearchModel criteria, offering offset paging with from and size and
 * cursor paging with search-after sort values, each with a counted variant returning a
 * CountedResult, plus a plain match count.
 */
package com.valdador.pwfl.indexer.repository;

import co.elastic.clients.elasticsearch._types.FieldValue;

import com.valdador.pwfl.elastic.search.model.ElasticSearchModel;
import com.valdador.pwfl.indexer.model.AbstractDocumentModel;
import com.valdador.pwfl.search.CountedResult;

import java.util.List;

public interface SearchRepository {

    /**
     * from is the number of hits skipped before the page of size results.
     */
    List<? extends AbstractDocumentModel> search(ElasticSearchModel searchModel, int from, int size);

    CountedResult<? extends AbstractDocumentModel> searchCounted(ElasticSearchModel searchModel, int from, int size);

    List<? extends AbstractDocumentModel> search(ElasticSearchModel searchModel, List<FieldValue> searchAfterSorters, int size);

    CountedResult<? extends AbstractDocumentModel> searchCounted(ElasticSearchModel searchModel, List<FieldValue> searchAfterSorters, int size);

    long count(ElasticSearchModel searchModel);
}
