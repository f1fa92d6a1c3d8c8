package com.valdador.pwfl.search;

/**
 * Comparison of a search filter between a property and its value.
 */
public enum FilterOperator {
    EQ,
    NOTEQ,
    LIKE,
    ILIKE,
    GE,
    GT,
    LE,
    LT,
    IN,
    ISNULL,
    ISNOTNULL
}
