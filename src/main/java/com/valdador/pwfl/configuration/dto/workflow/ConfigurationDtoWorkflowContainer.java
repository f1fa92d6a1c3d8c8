/*
 * Groups workflow configuration into a processes container and a substitutions container. Both are
 * created at field initialisation, so they are non-null after construction, and the class holds no
 * other fields of its own.
 */
package com.valdador.pwfl.configuration.dto.workflow;

import com.valdador.pwfl.configuration.dto.ConfigurationDtoConfigObject;
import com.valdador.pwfl.configuration.dto.workflow.process.ConfigurationDtoProcessesContainer;
import com.valdador.pwfl.configuration.dto.workflow.subsitution.ConfigurationDtoSubstitutionsContainer;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Configuration transfer node: workflow container.
 */
@Getter
@Setter
@NoArgsConstructor
public class ConfigurationDtoWorkflowContainer extends ConfigurationDtoConfigObject {

    private ConfigurationDtoProcessesContainer processes = new ConfigurationDtoProcessesContainer();
    private ConfigurationDtoSubstitutionsContainer substitutions = new ConfigurationDtoSubstitutionsContainer();
}
