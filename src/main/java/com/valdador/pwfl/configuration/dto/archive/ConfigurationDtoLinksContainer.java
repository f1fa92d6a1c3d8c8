package com.valdador.pwfl.configuration.dto.archive;

import com.valdador.pwfl.configuration.dto.ConfigurationDtoListContainer;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Configuration transfer node: links container.
 */
@Getter
@Setter
@NoArgsConstructor
public class ConfigurationDtoLinksContainer extends ConfigurationDtoListContainer<ConfigurationDtoLink> {


}
