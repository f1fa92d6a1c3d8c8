package com.valdador.pwfl.configuration.dto.workflow.process;

import com.valdador.pwfl.configuration.dto.ConfigurationDtoListContainer;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Configuration transfer node: processes container.
 */
@Getter
@Setter
@NoArgsConstructor
public class ConfigurationDtoProcessesContainer extends ConfigurationDtoListContainer<ConfigurationDtoProcess> {


}
