/*
 * Keeps an in-memory list of provider definitions in registration order. Only the module in this
 * package adds and removes entries. Readers get a copy or the first definition matching a plugin
 * id.
 */
package com.valdador.pwfl.plugin.modules.dataSourceConfigurationTransfer;

import java.util.LinkedList;
import java.util.List;
import java.util.Optional;

import org.springframework.stereotype.Component;

@Component
public class DataSourceConfigurationTransferRegistry {

    private final List<DataSourceConfigurationTransferDefinition> dataSourceConfigurationTransferDefinitions = new LinkedList<>();

    void register(DataSourceConfigurationTransferDefinition definition) {
        dataSourceConfigurationTransferDefinitions.add(definition);
    }

    void unregister(String pluginId) {
        // Removes every definition with this plugin id, so duplicates from repeated enables all go
        // at once.
        dataSourceConfigurationTransferDefinitions.removeIf(configuration -> configuration.getPluginId().equals(pluginId));
    }

    public List<DataSourceConfigurationTransferDefinition> getAll() {
        // Returns a copy, so callers iterating the result are unaffected by later register or
        // unregister calls.
        return new LinkedList<>(dataSourceConfigurationTransferDefinitions);
    }

    public Optional<DataSourceConfigurationTransferDefinition> getByPluginId(String pluginId) {
        return dataSourceConfigurationTransferDefinitions.stream()
                .filter(definition -> definition.getPluginId().equals(pluginId))
                .findFirst();
    }

}
