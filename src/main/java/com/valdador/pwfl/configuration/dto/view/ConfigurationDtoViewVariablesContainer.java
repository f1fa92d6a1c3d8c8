package com.valdador.pwfl.configuration.dto.view;

import com.valdador.pwfl.configuration.dto.ConfigurationDtoListContainer;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Configuration transfer node: view variables container.
 */
@Getter
@Setter
@NoArgsConstructor
public class ConfigurationDtoViewVariablesContainer extends ConfigurationDtoListContainer<ConfigurationDtoViewVariable> {


}
