/*
 * Comparison operators a single search term can carry, one per term.
 */
package com.valdador.pwfl.elastic.search.model;

public enum ElasticSearchOperator {
    EQ,
    LT,
    GT,
    BETWEEN,
    IN;
}
