/*
 * Criteria for one named field: lists of terms and negated terms, with flags for range, case,
 * nesting and OR joining.
 */
package com.valdador.pwfl.elastic.search.model;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Builder
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
public class ElasticValueSearchModel {

    /**
     * These lists are package-private, unlike the other fields, so same-package code reaches them
     * without accessors.
     */
    List<ElasticSearchSingleTerm> terms;
    List<ElasticSearchSingleTerm> negatedTerms;

    private boolean isRange;
    private String name;
    private boolean ignoreCase;
    private boolean nested;
    private String nestedPath;
    private boolean joinWithOr;

}
