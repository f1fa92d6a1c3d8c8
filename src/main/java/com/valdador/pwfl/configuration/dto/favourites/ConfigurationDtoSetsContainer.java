package com.valdador.pwfl.configuration.dto.favourites;

import com.valdador.pwfl.configuration.dto.ConfigurationDtoListContainer;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Configuration transfer node: sets container.
 */
@Getter
@Setter
@NoArgsConstructor
public class ConfigurationDtoSetsContainer extends ConfigurationDtoListContainer<ConfigurationDtoSet> {


}
