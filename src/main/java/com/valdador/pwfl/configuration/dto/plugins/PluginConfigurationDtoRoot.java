/*
 * Abstract base for plugin configuration nodes that cannot be instantiated itself and adds only a
 * pluginId to ConfigurationDtoConfigObject.
 */
package com.valdador.pwfl.configuration.dto.plugins;

import com.valdador.pwfl.configuration.dto.ConfigurationDtoConfigObject;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Configuration transfer node: plugin configuration root.
 */
@Getter
@Setter
@NoArgsConstructor
public abstract class PluginConfigurationDtoRoot extends ConfigurationDtoConfigObject {

    private String pluginId;
}
