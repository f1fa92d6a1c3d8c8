package com.valdador.pwfl.configuration.dto.view;

import com.valdador.pwfl.configuration.dto.ConfigurationDtoListContainer;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Configuration transfer node: views private container.
 */
@Getter
@Setter
@NoArgsConstructor
public class ConfigurationDtoViewsPrivateContainer extends ConfigurationDtoListContainer<ConfigurationDtoView> {


}
