/*
 * Groups the organisational structure into two lists, positions and org units, each created at
 * field initialisation so it is non-null before any setter runs.
 */
package com.valdador.pwfl.configuration.dto.structure;

import com.valdador.pwfl.configuration.dto.ConfigurationDtoConfigObject;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Configuration transfer node: structure container.
 */
@Getter
@Setter
@NoArgsConstructor
public class ConfigurationDtoStructureContainer extends ConfigurationDtoConfigObject {

    private ConfigurationDtoPositionsContainer positions = new ConfigurationDtoPositionsContainer();
    private ConfigurationDtoOrgUnitsContainer orgunits = new ConfigurationDtoOrgUnitsContainer();
}
