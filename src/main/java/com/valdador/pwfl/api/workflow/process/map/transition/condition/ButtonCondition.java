package com.valdador.pwfl.api.workflow.process.map.transition.condition;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * Holds when the activity was accepted with the given accept button.
 */
@Getter
@AllArgsConstructor
public final class ButtonCondition implements Condition {

    private final String acceptButtonId;
}
