/*
 * Looks up the property mappings for a mapping key. The injected registry finds the definition for
 * the key, the definition's provider is taken, and that provider's list is returned.
 */
package com.valdador.pwfl.plugin.modules.configurationTransfer;

import com.valdador.pwfl.configuration.dashboard.SystemConfigurationPropertiesMapperRegistry;
import com.valdador.pwfl.configuration.plugins.mapper.PluginConfigurationPropertiesMapping;

import java.util.Collections;
import java.util.List;
import java.util.Optional;

import org.springframework.stereotype.Service;

@Service
public class SystemConfigurationPropertiesMapperSupport {

    private final SystemConfigurationPropertiesMapperRegistry registry;

    public SystemConfigurationPropertiesMapperSupport(SystemConfigurationPropertiesMapperRegistry registry) {
        this.registry = registry;
    }

    public List<PluginConfigurationPropertiesMapping> getMapping(String mappingKey) {
        return getMappingProvider(mappingKey)
                .map(SystemMappingsProvider::getPropertiesMappings)
                .orElse(Collections.emptyList());
    }

    private Optional<SystemMappingsProvider> getMappingProvider(String mappingKey) {
        return registry.getByMappingKey(mappingKey)
                .map(ConfigurationTransferMappingsDefinition::getProvider);
    }
}
