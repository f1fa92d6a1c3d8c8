/*
 * Keeps the system configuration-transfer mapping definitions in registration order so they can be
 * found by mapping key. Registering does not check for duplicates, lookup returns the earliest
 * definition with the key, and unregistering removes every definition with that key.
 */
package com.valdador.pwfl.configuration.converters.dashboard;

import com.valdador.pwfl.plugin.modules.configurationTransfer.ConfigurationTransferMappingsDefinition;

import java.util.LinkedList;
import java.util.List;
import java.util.Optional;

import org.springframework.stereotype.Component;

@Component
public class SystemConfigurationPropertiesMapperRegistry {

    private final List<ConfigurationTransferMappingsDefinition> configurations = new LinkedList<>();

    public void register(ConfigurationTransferMappingsDefinition definition) {
        // A second definition with an existing key is still appended, but `getByMappingKey` keeps
        // returning the earlier one until the key is unregistered.
        configurations.add(definition);
    }

    public void unregister(String mappingKey) {
        // `equals` is called on each stored definition's key, so a definition with a null mapping
        // key makes this throw.
        configurations.removeIf(configuration -> configuration.getMappingKey().equals(mappingKey));
    }

    public Optional<ConfigurationTransferMappingsDefinition> getByMappingKey(String mappingKey) {
        return configurations.stream()
                .filter(definition -> definition.getMappingKey().equals(mappingKey))
                .findFirst();
    }

}
