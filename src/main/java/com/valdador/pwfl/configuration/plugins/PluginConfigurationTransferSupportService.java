package com.valdador.pwfl.configuration.plugins;

import com.valdador.pwfl.configuration.plugins.mapper.PluginConfigurationPropertiesMapping;

import java.util.List;

/**
 * Configuration transfer support for plugin gadgets.
 */
public interface PluginConfigurationTransferSupportService {

    /**
     * Property mappings of the given plugin; empty for a plugin with no transfer definition.
     */
    List<PluginConfigurationPropertiesMapping> getMapping(String pluginId);
}
