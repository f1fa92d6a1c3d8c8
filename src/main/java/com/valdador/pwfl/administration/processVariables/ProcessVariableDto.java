package com.valdador.pwfl.administration.processVariables;

import lombok.Builder;
import lombok.Getter;

/**
 * A variable (data field) of a process definition: its id, translated name, translated type name
 * and whether it holds an array.
 */
@Getter
@Builder
public class ProcessVariableDto {

    private final String variableId;
    private final String variableName;
    private final String type;
    private final Boolean isArray;
}
