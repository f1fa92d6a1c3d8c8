/*
 * Builds the export list of substitutions. Every stored substitution is loaded with its role and
 * both users, converted to a DTO and trace-logged, and then the list is returned to the caller.
 */
package com.valdador.pwfl.configuration.workflow.substitution;

import com.valdador.pwfl.administration.substitution.Substitution;
import com.valdador.pwfl.administration.substitution.SubstitutionFinder;
import com.valdador.pwfl.configuration.dto.workflow.subsitution.ConfigurationDtoSubstitution;

import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
@Slf4j
public class ConfigurationExportSubstitutions {

    @Autowired
    private SubstitutionFinder substitutionFinder;

    public List<ConfigurationDtoSubstitution> exportConfiguration() {
        // Role, substitute and substituted are the associations the converter reads next.
        List<Substitution> substitutions = substitutionFinder.getAll("role", "substitute", "substituted");
        List<ConfigurationDtoSubstitution> substitutionsDto = ConfigurationDtoSubstitutionConverter.convertToDto(substitutions);

        substitutionsDto.forEach(
            (substitution) -> log.trace(
                "[CONFIG TRANSFER] Substitution {} in process {} created",
                substitution,
                substitution.getProcessDefId()
            )
        );

        return substitutionsDto;
    }
}
