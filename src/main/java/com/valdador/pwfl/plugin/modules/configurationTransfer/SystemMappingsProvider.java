/*
 * Contract for supplying the list of property mappings behind one mapping key.
 */
package com.valdador.pwfl.plugin.modules.configurationTransfer;

import com.valdador.pwfl.configuration.plugins.mapper.PluginConfigurationPropertiesMapping;

import java.util.List;

public interface SystemMappingsProvider {
    List<PluginConfigurationPropertiesMapping> getPropertiesMappings();
}
