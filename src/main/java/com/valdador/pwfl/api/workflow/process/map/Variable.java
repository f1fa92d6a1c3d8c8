package com.valdador.pwfl.api.workflow.process.map;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * Process variable of a process map.
 */
@Getter
@AllArgsConstructor
public class Variable {

    private final VariableType type;
    private final String id;
    private final String name;
}
