package com.valdador.pwfl.plannedtask.datafilesync;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * A column of a synchronised data file and of the table it is copied into: its name and type.
 */
@Getter
@AllArgsConstructor
public class ColumnDefinition {

    private final String name;
    private final ColumnType type;
}
