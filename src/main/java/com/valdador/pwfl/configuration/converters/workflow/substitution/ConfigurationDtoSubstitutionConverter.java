/*
 * Maps substitution entities to configuration DTOs and back, either one at a time or over a list,
 * with each list method delegating to its single-item version in stream order. Dates travel as
 * strings written and parsed with the shared ConfigurationDtoRoot.DATE_TIME_FORMATTER, so an
 * exported date reads back with the same pattern.
 */
package com.valdador.pwfl.configuration.converters.workflow.substitution;

import com.valdador.pwfl.administration.substitution.Substitution;
import com.valdador.pwfl.configuration.converters.structure.ConfigurationDtoRoleConverter;
import com.valdador.pwfl.configuration.dto.ConfigurationDtoRoot;
import com.valdador.pwfl.configuration.dto.workflow.subsitution.ConfigurationDtoSubstitution;

import java.util.List;
import java.util.stream.Collectors;

public class ConfigurationDtoSubstitutionConverter {

    public static List<ConfigurationDtoSubstitution> convertToDto(List<Substitution> substitutions) {
        return substitutions.stream().map(ConfigurationDtoSubstitutionConverter::convertToDto).collect(Collectors.toList());
    }

    /**
     * Role and both dates are optional and stay unset on the DTO when absent, whereas the
     * substituted and substitute users are dereferenced without a check and must be present.
     */
    public static ConfigurationDtoSubstitution convertToDto(Substitution substitution) {
        ConfigurationDtoSubstitution dto = new ConfigurationDtoSubstitution();

        dto.setProcessDefId(substitution.getProcessDefId());

        if (substitution.getRole() != null)
            dto.setRole(ConfigurationDtoRoleConverter.convertToDto(substitution.getRole()));

        dto.setSubstituted(substitution.getSubstituted().getUserName());
        dto.setSubstitute(substitution.getSubstitute().getUserName());

        if (substitution.getStartDate() != null)
            dto.setStartDate(substitution.getStartDate().toString(ConfigurationDtoRoot.DATE_TIME_FORMATTER));

        if (substitution.getFinishDate() != null)
            dto.setFinishDate(substitution.getFinishDate().toString(ConfigurationDtoRoot.DATE_TIME_FORMATTER));

        return dto;
    }

    public static List<Substitution> convertToEntity(List<ConfigurationDtoSubstitution> dto) {
        return dto.stream().map(ConfigurationDtoSubstitutionConverter::convertToEntity).collect(Collectors.toList());
    }

    /**
     * Builds the entity from the process definition id and the two dates only; a null date string
     * leaves that date unset, and a non-null one must match DATE_TIME_FORMATTER or parsing fails.
     */
    public static Substitution convertToEntity(ConfigurationDtoSubstitution dto) {
        Substitution substitution = new Substitution();
        substitution.setProcessDefId(dto.getProcessDefId());

        if (dto.getStartDate() != null)
            substitution.setStartDate(ConfigurationDtoRoot.DATE_TIME_FORMATTER.parseLocalDateTime(dto.getStartDate()));
        if (dto.getFinishDate() != null)
            substitution.setFinishDate(ConfigurationDtoRoot.DATE_TIME_FORMATTER.parseLocalDateTime(dto.getFinishDate()));

        return substitution;
    }
}
