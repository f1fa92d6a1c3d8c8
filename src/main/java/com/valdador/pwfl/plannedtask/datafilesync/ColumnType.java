/*
 * Maps a database type name to a column type. getColumnType matches case-sensitively against each
 * constant's primary name or its alternatives. Null or unknown names fall back to STRING, so
 * datetime gives TIMESTAMP but INT or bigint give STRING.
 */
package com.valdador.pwfl.plannedtask.datafilesync;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
enum ColumnType {
    STRING("varchar"),
    INTEGER("int", List.of("integer")),
    FLOAT("float"),
    DOUBLE("double"),
    TIMESTAMP("timestamp", List.of("datetime"));

    @Getter
    private final String databaseType;
    private final List<String> alternativeDatabaseTypes;

    /**
     * Used by constants without alternatives; the Lombok two-argument constructor serves INTEGER
     * and TIMESTAMP.
     */
    ColumnType(String databaseType) {
        this.databaseType = databaseType;
        this.alternativeDatabaseTypes = new ArrayList<>();
    }

    public static ColumnType getColumnType(String databaseType) {
        return Arrays.stream(ColumnType.values())
                .filter(columnType -> databaseType != null && (columnType.databaseType.equals(databaseType) || columnType.alternativeDatabaseTypes.contains(databaseType)))
                .findFirst()
                .orElse(STRING);
    }
}
