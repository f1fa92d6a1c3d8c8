package com.valdador.pwfl.plannedtask.datafilesync;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Getter;

/**
 * A column of a synchronised data file and of the table it is copied into: its name and type. Read
 * from the configuration JSON as {"name", "type"}.
 */
@Getter
public class ColumnDefinition {

    private final String name;
    private final ColumnType type;

    @JsonCreator
    public ColumnDefinition(@JsonProperty("name") String name, @JsonProperty("type") ColumnType type) {
        this.name = name;
        this.type = type;
    }
}
