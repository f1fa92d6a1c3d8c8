package com.valdador.pwfl.plannedtask.datafilesync;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;

@Component
public class DataFileSyncConfigurationPersistenceMapper {

    DataFileSyncConfiguration toDomain(DataFileSyncConfigurationEntity entity) {
        List<ColumnDefinition> columns = new ArrayList<>();
        // If either string is blank, the configuration gets no columns and no count check is made.
        if (StringUtils.isNotBlank(entity.getColumns()) && StringUtils.isNotBlank(entity.getColumnsTypes())) {
            // Limit -1 keeps trailing empty entries, so a;b; yields three names, the last empty,
            // and must pair with three types or the count check throws.
            String[] columnNames = entity.getColumns().split(";", -1);
            String[] columnTypes = entity.getColumnsTypes().split(";", -1);
            if (columnNames.length != columnTypes.length) {
                throw new RuntimeException("Number of column names doesnt match number of column types");
            }
            for (int i = 0; i < columnNames.length; i++) {
                // Unknown type names become STRING and alternative names are normalised, so a
                // stored integer is written back as int and bigint as varchar.
                columns.add(new ColumnDefinition(columnNames[i], ColumnType.getColumnType(columnTypes[i])));
            }
        }

        // Blank criteria give a modifiable empty list, otherwise List.of gives an unmodifiable
        // one; a null lastModification becomes 0.
        return DataFileSyncConfiguration.builder()
                .id(entity.getId())
                .name(entity.getListName())
                .tableName(entity.getTableName())
                .columns(columns)
                .criteria(StringUtils.isNotBlank(entity.getCriteria()) ? List.of(entity.getCriteria().split(";", -1)) : new ArrayList<>())
                .lastModification(Optional.ofNullable(entity.getLastModification()).orElse(0L))
                .build();
    }

    /**
     * Requires non-null columns and criteria lists; a name or criterion containing a semicolon
     * reads back as several entries.
     */
    DataFileSyncConfigurationEntity toEntity(DataFileSyncConfiguration domain) {
        return DataFileSyncConfigurationEntity.builder()
                .id(domain.getId())
                .listName(domain.getName())
                .tableName(domain.getTableName())
                .columns(domain.getColumns().stream()
                        .map(ColumnDefinition::getName)
                        .collect(Collectors.joining(";")))
                .columnsTypes(domain.getColumns().stream()
                        .map(ColumnDefinition::getType)
                        .map(ColumnType::getDatabaseType)
                        .collect(Collectors.joining(";")))
                .criteria(String.join(";", domain.getCriteria()))
                .lastModification(domain.getLastModification())
                .build();
    }
}
