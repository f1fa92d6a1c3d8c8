/*
 * Keeps transfer mapping definitions in registration order so they can be added, removed by
 * mapping key, and looked up by key.
 */
package com.valdador.pwfl.configuration.dashboard;

import com.valdador.pwfl.plugin.modules.configurationTransfer.ConfigurationTransferMappingsDefinition;

import java.util.LinkedList;
import java.util.List;
import java.util.Optional;

import org.springframework.stereotype.Component;

@Component
public class SystemConfigurationPropertiesMapperRegistry {
    private final List<ConfigurationTransferMappingsDefinition> configurations = new LinkedList<>();

    public void register(ConfigurationTransferMappingsDefinition definition) {
        // Duplicate keys are not rejected; a lookup returns whichever was registered first.
        configurations.add(definition);
    }

    public void unregister(String mappingKey) {
        // Removes every definition with this key, not only the first.
        configurations.removeIf(configuration -> configuration.getMappingKey().equals(mappingKey));
    }

    public Optional<ConfigurationTransferMappingsDefinition> getByMappingKey(String mappingKey) {
        return configurations.stream()
                .filter(definition -> definition.getMappingKey().equals(mappingKey))
                .findFirst();
    }
}
