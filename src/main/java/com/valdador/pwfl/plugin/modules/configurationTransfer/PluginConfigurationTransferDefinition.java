/*
 * Mutable record of one plugin's configuration transfer setup: its key, its DTO root class, which
 * may be null, and its provider bean.
 */
package com.valdador.pwfl.plugin.modules.configurationTransfer;

import com.valdador.pwfl.configuration.plugins.PluginConfigurationProvider;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@AllArgsConstructor
@NoArgsConstructor
public class PluginConfigurationTransferDefinition {
    private String pluginId;
    private Class<?> configurationDtoRootClass;
    private PluginConfigurationProvider provider;
}
