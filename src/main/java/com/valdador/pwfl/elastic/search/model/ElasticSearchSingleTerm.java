/*
 * One search criterion that combines a match type, an operator and a string value, with flags for
 * negation and word splitting.
 */
package com.valdador.pwfl.elastic.search.model;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Builder
@Getter
@Setter
@AllArgsConstructor
@NoArgsConstructor
public class ElasticSearchSingleTerm {

    private ElasticSearchType elasticSearchType;

    private ElasticSearchOperator elasticSearchOperator;

    private String value;

    private boolean isNegation;

    private boolean separateWords;

    private int termNumber;
}
