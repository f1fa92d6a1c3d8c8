package com.valdador.pwfl.configuration.dto.user;

import com.valdador.pwfl.configuration.dto.ConfigurationDtoListContainer;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Configuration transfer node: users container.
 */
@Getter
@Setter
@NoArgsConstructor
public class ConfigurationDtoUsersContainer extends ConfigurationDtoListContainer<ConfigurationDtoUser> {


}
