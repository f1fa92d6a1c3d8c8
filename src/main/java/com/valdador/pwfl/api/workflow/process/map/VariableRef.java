package com.valdador.pwfl.api.workflow.process.map;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * A process variable shown on an activity's form, at the given position.
 */
@Getter
@AllArgsConstructor
public class VariableRef {

    private final String id;
    private final VariableRefType type;
    private final Integer position;
}
