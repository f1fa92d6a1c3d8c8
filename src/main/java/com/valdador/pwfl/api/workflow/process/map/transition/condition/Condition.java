package com.valdador.pwfl.api.workflow.process.map.transition.condition;

/**
 * Condition of a transition.
 */
public sealed interface Condition permits ButtonCondition, SimpleCondition, GroupCondition {
}
