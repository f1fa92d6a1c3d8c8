package com.valdador.pwfl.configuration.dto.common.right;

import com.valdador.pwfl.configuration.dto.ConfigurationDtoListContainer;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Configuration transfer node: rights container.
 */
@Getter
@Setter
@NoArgsConstructor
public class ConfigurationDtoRightsContainer extends ConfigurationDtoListContainer<ConfigurationDtoRight> {


}
