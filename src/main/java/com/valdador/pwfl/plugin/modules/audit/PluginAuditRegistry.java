/*
 * Keeps the audit providers of enabled plugins in one shared, insertion-ordered list. register
 * appends without checking for an existing entry, unregister drops every entry with the given
 * plugin id, and getByPluginId returns the earliest match.
 */
package com.valdador.pwfl.plugin.modules.audit;

import java.util.LinkedList;
import java.util.List;
import java.util.Optional;

import org.springframework.stereotype.Component;

@Component
public class PluginAuditRegistry {
    private final List<PluginAuditDefinition> pluginAuditDefinitions;

    public PluginAuditRegistry() {
        pluginAuditDefinitions = new LinkedList<>();
    }

    void register(PluginAuditDefinition definition) {
        pluginAuditDefinitions.add(definition);
    }

    void unregister(String pluginId) {
        pluginAuditDefinitions
                .removeIf(configuration -> configuration.getPluginId().equals(pluginId));
    }

    public List<PluginAuditDefinition> getAll() {
        // Returns a copy, so callers cannot change the registry's list, though the definitions
        // themselves are shared.
        return new LinkedList<>(pluginAuditDefinitions);
    }

    public Optional<PluginAuditDefinition> getByPluginId(String pluginId) {
        return pluginAuditDefinitions
                .stream()
                .filter(definition -> definition.getPluginId().equals(pluginId))
                .findFirst();
    }
}
