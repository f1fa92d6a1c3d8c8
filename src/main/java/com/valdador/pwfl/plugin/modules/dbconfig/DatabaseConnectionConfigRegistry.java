/*
 * An in-memory list of provider definitions, filled by module enable and emptied by module
 * disable. Its public lookups flatten the providers into connection configs or wrap each one as an
 * entry. Results follow registration order, duplicate definitions are kept, and every lookup calls
 * the providers again instead of caching their results.
 */
package com.valdador.pwfl.plugin.modules.dbconfig;

import com.valdador.pwfl.dbconfig.DatabaseConnectionConfigEntry;

import java.util.LinkedList;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.stereotype.Component;

@Component
public class DatabaseConnectionConfigRegistry {

    private List<DatabaseConnectionConfigDefinition> registry = new LinkedList<>();

    /**
     * Package-private, so only code in this package, such as the module, can change the list.
     */
    void register(DatabaseConnectionConfigDefinition config) {
        registry.add(config);
    }

    void unregister(final String pluginId) {
        // Matches on plugin key only, so all of that plugin's definitions go; a key that was never
        // registered removes nothing.
        registry.removeIf(
                definition -> definition.getPluginId().equals(pluginId)
        );
    }

    /**
     * Concatenates every provider's configs in registration order; for example, providers
     * returning 2 and 3 configs give a list of 5.
     */
    public List<DatabaseConnectionConfig> getAll() {
        return registry.stream()
                .flatMap(definition -> definition.getProvider().getDatabaseConnectionConfigs().stream())
                .collect(Collectors.toList());
    }

    public List<DatabaseConnectionConfig> getByPluginId(String pluginId) {
        return registry.stream()
                .filter(definition -> definition.getPluginId().equals(pluginId))
                .flatMap(definition -> definition.getProvider().getDatabaseConnectionConfigs().stream())
                .collect(Collectors.toList());
    }

    public List<DatabaseConnectionConfigEntry> getAllEntries() {
        return registry.stream()
                .map(this::defToEntry)
                .collect(Collectors.toList());
    }

    public List<DatabaseConnectionConfigEntry> getEntriesByPluginId(String pluginId) {
        return registry.stream()
                .filter(definition -> definition.getPluginId().equals(pluginId))
                .map(this::defToEntry)
                .collect(Collectors.toList());
    }

    private DatabaseConnectionConfigEntry defToEntry(DatabaseConnectionConfigDefinition definition) {
        DatabaseConnectionConfigEntry entry = new DatabaseConnectionConfigEntry();
        entry.setPluginId(definition.getPluginId());
        entry.setId(definition.getId());
        // The entry holds whatever list the provider returns at the moment of conversion.
        entry.setConfigs(definition.getProvider().getDatabaseConnectionConfigs());
        return entry;
    }
}
