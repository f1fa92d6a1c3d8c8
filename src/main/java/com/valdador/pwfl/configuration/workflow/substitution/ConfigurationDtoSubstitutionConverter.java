/*
 * Converts substitutions between database entities and transfer DTOs for configuration export and
 * import. Export copies the process id, the optional role, both users' names and the optional
 * dates. The reverse direction restores only the process id and dates, so the importer has to
 * resolve the role and users itself. Both directions use the same
 * ConfigurationDtoRoot.DATE_TIME_FORMATTER, so an exported date string parses back to the same
 * local date-time.
 */
package com.valdador.pwfl.configuration.workflow.substitution;

import com.valdador.pwfl.administration.substitution.Substitution;
import com.valdador.pwfl.configuration.dto.ConfigurationDtoRoot;
import com.valdador.pwfl.configuration.dto.workflow.subsitution.ConfigurationDtoSubstitution;
import com.valdador.pwfl.configuration.structure.ConfigurationDtoRoleConverter;

import java.util.List;
import java.util.stream.Collectors;

class ConfigurationDtoSubstitutionConverter {

    /**
     * Maps each element in order into a new list; an empty list yields an empty list.
     */
    public static List<ConfigurationDtoSubstitution> convertToDto(List<Substitution> substitutions) {
        return substitutions.stream()
                .map(ConfigurationDtoSubstitutionConverter::convertToDto)
                .collect(Collectors.toList());
    }

    public static ConfigurationDtoSubstitution convertToDto(Substitution substitution) {
        ConfigurationDtoSubstitution dto = new ConfigurationDtoSubstitution();

        dto.setProcessDefId(substitution.getProcessDefId());
        // Role is optional, and a substitution without one leaves the DTO role unset.
        if (substitution.getRole() != null) {
            dto.setRole(ConfigurationDtoRoleConverter.convertToDto(substitution.getRole()));
        }
        // Users travel by user name only, and the importer matches them by that name.
        dto.setSubstituted(substitution.getSubstituted().getUserName());
        dto.setSubstitute(substitution.getSubstitute().getUserName());
        if (substitution.getStartDate() != null) {
            dto.setStartDate(substitution.getStartDate().toString(ConfigurationDtoRoot.DATE_TIME_FORMATTER));
        }
        if (substitution.getFinishDate() != null) {
            dto.setFinishDate(substitution.getFinishDate().toString(ConfigurationDtoRoot.DATE_TIME_FORMATTER));
        }
        return dto;
    }

    public static List<Substitution> convertToEntity(List<ConfigurationDtoSubstitution> dto) {
        return dto.stream()
                .map(ConfigurationDtoSubstitutionConverter::convertToEntity)
                .collect(Collectors.toList());
    }

    /**
     * Role, substituted and substitute stay unset here; the caller fills them after looking them
     * up.
     */
    public static Substitution convertToEntity(ConfigurationDtoSubstitution dto) {
        Substitution substitution = new Substitution();

        substitution.setProcessDefId(dto.getProcessDefId());

        if (dto.getStartDate() != null) {
            substitution.setStartDate(ConfigurationDtoRoot.DATE_TIME_FORMATTER.parseLocalDateTime(dto.getStartDate()));

        }
        if (dto.getFinishDate() != null) {
            substitution.setFinishDate(ConfigurationDtoRoot.DATE_TIME_FORMATTER.parseLocalDateTime(dto.getFinishDate()));
        }
        return substitution;
    }

}
