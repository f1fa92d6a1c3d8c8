/*
 * Transfer view of an InvocableDataSource that adds its supported operations and its pagination
 * flag to the common fields the superclass copies.
 */
package com.valdador.pwfl.datasource;

import com.valdador.pwfl.component.ComponentDefinitionDto;

import java.util.Set;

import lombok.Getter;

@Getter
public class DataSourceDefinitionDto extends ComponentDefinitionDto {

    private Set<DataSourceOperation> operations;
    private Boolean supportsPagination;

    public DataSourceDefinitionDto(InvocableDataSource definition) {
        super(definition);
        this.operations = definition.getOperations();
        this.supportsPagination = definition.getSupportsPagination();
    }
}
