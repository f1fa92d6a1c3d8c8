package com.valdador.pwfl.configuration.dto.workflow.subsitution;

import com.valdador.pwfl.configuration.dto.ConfigurationDtoListContainer;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Configuration transfer node: substitutions container.
 */
@Getter
@Setter
@NoArgsConstructor
public class ConfigurationDtoSubstitutionsContainer extends ConfigurationDtoListContainer<ConfigurationDtoSubstitution> {


}
