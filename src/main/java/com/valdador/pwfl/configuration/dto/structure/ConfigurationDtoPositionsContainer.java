package com.valdador.pwfl.configuration.dto.structure;

import com.valdador.pwfl.configuration.dto.ConfigurationDtoListContainer;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Configuration transfer node: positions container.
 */
@Getter
@Setter
@NoArgsConstructor
public class ConfigurationDtoPositionsContainer extends ConfigurationDtoListContainer<ConfigurationDtoPosition> {


}
