/*
 * Maps header fields between entity and DTO, carrying only type and position. Entities are sorted
 * by position before conversion, with null positions last, and the type name becomes the DTO
 * display value.
 */
package com.valdador.pwfl.configuration.workflow.process;

import com.valdador.pwfl.administration.processHeaderField.ProcessHeaderField;
import com.valdador.pwfl.administration.processHeaderField.ProcessHeaderFieldType;
import com.valdador.pwfl.configuration.dto.workflow.process.ConfigurationDtoProcessHeaderField;

import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Converts process header fields; the type travels as the enum constant name.
 */
public class ConfigurationDtoProcessHeaderFieldConverter {

    public static List<ConfigurationDtoProcessHeaderField> convertToDto(List<ProcessHeaderField> fields) {
        return fields.stream()
                .sorted(Comparator.comparing(ProcessHeaderField::getPosition, Comparator.nullsLast(Comparator.naturalOrder())))
                .map(ConfigurationDtoProcessHeaderFieldConverter::convertToDto)
                .collect(Collectors.toList());
    }

    public static ConfigurationDtoProcessHeaderField convertToDto(ProcessHeaderField field) {
        ConfigurationDtoProcessHeaderField dto = new ConfigurationDtoProcessHeaderField();
        // A field with no type gets a null type and a null display value instead of failing.
        String type = field.getType() != null ? field.getType().name() : null;
        dto.getMetadata().setDisplayValue(type);
        dto.setType(type);
        dto.setPosition(field.getPosition());
        return dto;
    }

    public static ProcessHeaderField convertToEntity(ConfigurationDtoProcessHeaderField dto) {
        ProcessHeaderField field = new ProcessHeaderField();
        if (dto.getType() != null) {
            // valueOf needs the exact constant name and throws IllegalArgumentException for any
            // other text; a null type is left unset on the new field.
            field.setType(ProcessHeaderFieldType.valueOf(dto.getType()));
        }
        field.setPosition(dto.getPosition());
        return field;
    }
}
