package com.valdador.pwfl.search;

/**
 * How the filters of a group are joined.
 */
public enum LogicOperator {
    AND,
    OR
}
