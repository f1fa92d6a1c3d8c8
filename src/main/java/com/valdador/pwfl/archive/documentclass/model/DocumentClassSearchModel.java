/*
 * Carries one document class search request: index, owner, archive-date and additional filters,
 * plus start, limit and sort settings.
 */
package com.valdador.pwfl.archive.documentclass.model;

import java.util.List;

public record DocumentClassSearchModel(
        List<DocumentSearchVariableSearchModel> indexFilters,
        DocumentSearchVariableSearchModel owner,
        DocumentSearchVariableSearchModel addToArchiveDate,
        List<DocumentSearchVariableSearchModel> additionalFilters,
        Integer start,
        Integer limit,
        String sortBy,
        String sortDirection
) {
}
