/*
 * Exports all substitutions as configuration DTOs: it loads every substitution from the finder and
 * hands the whole list to the converter in one call.
 */
package com.valdador.pwfl.configuration.exports.workflow.substitution;

import com.valdador.pwfl.administration.substitution.Substitution;
import com.valdador.pwfl.administration.substitution.SubstitutionFinder;
import com.valdador.pwfl.configuration.converters.workflow.substitution.ConfigurationDtoSubstitutionConverter;
import com.valdador.pwfl.configuration.dto.workflow.subsitution.ConfigurationDtoSubstitution;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ConfigurationExportSubstitutions {

    @Autowired
    private SubstitutionFinder substitutionFinder;

    public List<ConfigurationDtoSubstitution> exportConfiguration() {
        // The three names passed are the substitution properties role, substitute and substituted,
        // and the converter gets the list exactly as the finder returns it.
        List<Substitution> substitutions = substitutionFinder.getAll("role", "substitute", "substituted");
        return ConfigurationDtoSubstitutionConverter.convertToDto(substitutions);
    }

}
