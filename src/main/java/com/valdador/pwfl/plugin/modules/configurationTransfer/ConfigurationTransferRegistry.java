/*
 * Holds the configuration transfer definitions of enabled plugins in one shared, insertion-ordered
 * list that ConfigurationTransferModule fills. register does not reject duplicate plugin ids;
 * unregister removes all of them and getByPluginId returns the first registered.
 */
package com.valdador.pwfl.plugin.modules.configurationTransfer;

import java.util.LinkedList;
import java.util.List;
import java.util.Optional;

import org.springframework.stereotype.Component;

@Component
public class ConfigurationTransferRegistry {
    private final List<PluginConfigurationTransferDefinition> configurations;

    public ConfigurationTransferRegistry() {
        configurations = new LinkedList<>();
    }

    void register(PluginConfigurationTransferDefinition definition) {
        configurations.add(definition);
    }

    void unregister(final String pluginId) {
        configurations.removeIf(configuration -> configuration.getPluginId().equals(pluginId));
    }

    public List<PluginConfigurationTransferDefinition> getAll() {
        // Each call returns a fresh copy, so changing it leaves the registry untouched.
        return new LinkedList<>(configurations);
    }

    public Optional<PluginConfigurationTransferDefinition> getByPluginId(String pluginId) {
        return configurations
                .stream()
                .filter(definition -> definition.getPluginId().equals(pluginId))
                .findFirst();
    }
}
