package com.valdador.pwfl.api.workflow.process.map.transition.condition;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * Conditions joined by one operator; entries may be groups again.
 */
@Getter
@AllArgsConstructor
public final class GroupCondition implements Condition {

    private final ConditionJoinType operator;
    private final List<Condition> conditions;
}
