package com.valdador.pwfl.workflow.activity.transfer.replacement.process.dto;

import lombok.Data;

import org.enhydra.shark.xpdl.elements.DataField;

/**
 * A variable (data field) of a process offered for replacement rules: its id and name.
 */
@Data
public class VariableDto {

    private String variableId;
    private String variableName;

    public VariableDto(DataField dataField) {
        this.variableId = dataField.getId();
        this.variableName = dataField.getName();
    }
}
