/*
 * Match styles a single search term can use, one per term.
 */
package com.valdador.pwfl.elastic.search.model;

public enum ElasticSearchType {
    EXACT,
    WILDCARD,
    REGEXP,
    REGEXP_EXISTS,
    NOT_EXISTS;
}
