/*
 * Maps replacement variables between entity and DTO, carrying the variable id and the type. The
 * variable id also serves as display value, and the list method keeps the input order.
 */
package com.valdador.pwfl.configuration.workflow.process;

import com.valdador.pwfl.configuration.dto.workflow.process.ConfigurationDtoProcessReplacement;
import com.valdador.pwfl.workflow.activity.transfer.replacement.domain.Replacement;
import com.valdador.pwfl.workflow.activity.transfer.replacement.domain.UserInfoType;

import java.util.List;
import java.util.stream.Collectors;

/**
 * Converts the replacement variables of a process; the type travels as the enum constant name.
 */
public class ConfigurationDtoProcessReplacementConverter {

    public static List<ConfigurationDtoProcessReplacement> convertToDto(List<Replacement> replacements) {
        return replacements.stream()
                .map(ConfigurationDtoProcessReplacementConverter::convertToDto)
                .collect(Collectors.toList());
    }

    public static ConfigurationDtoProcessReplacement convertToDto(Replacement replacement) {
        ConfigurationDtoProcessReplacement dto = new ConfigurationDtoProcessReplacement();
        dto.getMetadata().setDisplayValue(replacement.getVariableId());
        dto.setVariableId(replacement.getVariableId());
        // Export writes toString and import reads the text back with valueOf, so the two match as
        // long as toString returns the constant name, which is the default for enums.
        dto.setType(replacement.getType() != null ? replacement.getType().toString() : null);
        return dto;
    }

    public static Replacement convertToEntity(ConfigurationDtoProcessReplacement dto) {
        Replacement replacement = new Replacement();
        replacement.setVariableId(dto.getVariableId());
        if (dto.getType() != null) {
            // An unknown name makes valueOf throw IllegalArgumentException; a null type stays
            // unset.
            replacement.setType(UserInfoType.valueOf(dto.getType()));
        }
        return replacement;
    }
}
