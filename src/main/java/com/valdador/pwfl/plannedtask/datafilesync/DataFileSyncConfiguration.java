/*
 * Domain form of a data file sync configuration, built and edited through Lombok builder and
 * accessors. getAllColumns returns the configured columns followed by three fixed extra columns
 * shared by every instance, as an unmodifiable list. It throws NullPointerException if columns was
 * never set.
 */
package com.valdador.pwfl.plannedtask.datafilesync;

import java.util.List;
import java.util.stream.Stream;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class DataFileSyncConfiguration {
    private static final List<ColumnDefinition> extraColumns = List.of(
            new ColumnDefinition("criteria", ColumnType.STRING),
            new ColumnDefinition("dateofrecordcheck", ColumnType.TIMESTAMP),
            new ColumnDefinition("confname", ColumnType.STRING)
    );

    private Long id;
    private String name;
    private List<ColumnDefinition> columns;
    private String tableName;
    private List<String> criteria;
    private long lastModification;

    List<ColumnDefinition> getAllColumns() {
        return Stream.concat(columns.stream(),
                        extraColumns.stream())
                .toList();
    }
}
