package com.valdador.pwfl.api.workflow.process.map.transition.condition;

/**
 * Comparison of a simple condition.
 */
public enum Operator {
    EQUAL, NOT_EQUAL, GREATER, GREATER_OR_EQUAL, LESS, LESS_OR_EQUAL
}
