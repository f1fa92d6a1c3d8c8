package com.valdador.pwfl.xpdl.packages;

import com.valdador.pwfl.workflow.variable.type.VariableType;

import java.beans.ConstructorProperties;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * Definition of one process variable (data field) of a process definition: its id, type and
 * whether it holds an array.
 */
@Getter
@AllArgsConstructor(onConstructor = @__(@ConstructorProperties({"id", "type", "array"})))
public class VariableDefinitionValue {
    private final String id;
    private final VariableType type;
    private final boolean array;
}
