package com.valdador.pwfl.api.workflow.process.map.transition.condition;

/**
 * How the conditions of a group are joined.
 */
public enum ConditionJoinType {
    AND, OR
}
