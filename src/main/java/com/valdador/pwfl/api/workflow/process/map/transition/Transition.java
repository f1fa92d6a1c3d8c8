package com.valdador.pwfl.api.workflow.process.map.transition;

import com.valdador.pwfl.api.workflow.process.map.transition.condition.Condition;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * Transition between two activities or gateways; without a condition it is always taken.
 */
@Getter
@AllArgsConstructor
public class Transition {

    private final String id;
    private final String sourceId;
    private final String targetId;
    private final Condition condition;
}
