package com.valdador.pwfl.configuration.dto.user;

import com.valdador.pwfl.configuration.dto.ConfigurationDtoListContainer;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Configuration transfer node: groups container.
 */
@Getter
@Setter
@NoArgsConstructor
public class ConfigurationDtoGroupsContainer extends ConfigurationDtoListContainer<ConfigurationDtoGroup> {


}
