/*
 * Copies process fields between entity and DTO form, carrying activity id, variable id and
 * position. The variable id also serves as the DTO display value.
 */
package com.valdador.pwfl.configuration.workflow.process;

import com.valdador.pwfl.administration.processField.ProcessField;
import com.valdador.pwfl.configuration.dto.workflow.process.ConfigurationDtoProcessField;

import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Converts process fields; the process definition id is not carried, the importer sets it.
 */
public class ConfigurationDtoProcessFieldConverter {

    public static List<ConfigurationDtoProcessField> convertToDto(List<ProcessField> fields) {
        // Unlike the converters that sort by display value, this one sorts the entities by
        // position before converting, with null positions last; positions 3, null, 1 come out as
        // 1, 3, null.
        return fields.stream()
                .sorted(Comparator.comparing(ProcessField::getPosition, Comparator.nullsLast(Comparator.naturalOrder())))
                .map(ConfigurationDtoProcessFieldConverter::convertToDto)
                .collect(Collectors.toList());
    }

    public static ConfigurationDtoProcessField convertToDto(ProcessField field) {
        ConfigurationDtoProcessField dto = new ConfigurationDtoProcessField();
        dto.getMetadata().setDisplayValue(field.getVariableId());
        dto.setActivityDefId(field.getActivityDefId());
        dto.setVariableId(field.getVariableId());
        dto.setPosition(field.getPosition());
        return dto;
    }

    public static ProcessField convertToEntity(ConfigurationDtoProcessField dto) {
        // The new field gets no id or process link from the DTO; only the three carried values are
        // set.
        ProcessField field = new ProcessField();
        field.setActivityDefId(dto.getActivityDefId());
        field.setVariableId(dto.getVariableId());
        field.setPosition(dto.getPosition());
        return field;
    }
}
