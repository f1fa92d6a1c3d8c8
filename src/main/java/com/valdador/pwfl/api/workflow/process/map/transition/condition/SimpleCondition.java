package com.valdador.pwfl.api.workflow.process.map.transition.condition;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * Compares a process variable with a value given as text.
 */
@Getter
@AllArgsConstructor
public final class SimpleCondition implements Condition {

    private final String variableId;
    private final Operator operator;
    private final String value;
}
