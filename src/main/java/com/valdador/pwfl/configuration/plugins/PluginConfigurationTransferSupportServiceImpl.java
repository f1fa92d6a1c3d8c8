/*
 * Exposes to callers the ids of plugins that support configuration transfer, along with a plugin's
 * properties mapping. The list of ids comes through the plugin configuration service. The mapping
 * is read directly from the provider in the transfer registry, and an unknown plugin id gives an
 * empty mapping rather than an error.
 */
package com.valdador.pwfl.configuration.plugins;

import com.valdador.plugin.framework.service.Provides;
import com.valdador.pwfl.configuration.plugins.mapper.PluginConfigurationPropertiesMapping;
import com.valdador.pwfl.plugin.modules.configurationTransfer.ConfigurationTransferRegistry;
import com.valdador.pwfl.plugin.modules.configurationTransfer.PluginConfigurationTransferDefinition;

import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
@Provides(PluginConfigurationTransferSupportService.class)
public class PluginConfigurationTransferSupportServiceImpl implements PluginConfigurationTransferSupportService {

	@Autowired
	private PluginConfigurationService pluginConfigurationInternalService;

	@Autowired
	private ConfigurationTransferRegistry registry;

	/**
	 * Keeps the order in which the service returns the definitions, which here is the registry's
	 * order.
	 */
	public List<String> getAvailablePluginsToTransfer() {
		return pluginConfigurationInternalService.getAllPluginTransferDefinitions()
				.stream().map(PluginConfigurationTransferDefinition::getPluginId)
				.collect(Collectors.toList());
	}

	@Override
	public List<PluginConfigurationPropertiesMapping> getMapping(String pluginId) {
		// An unregistered plugin id returns an empty list, so callers cannot tell it apart from a
		// plugin with no mapped properties.
		return getPluginProvider(pluginId)
				.map(PluginConfigurationProvider::getPropertiesMapping)
				.orElse(Collections.emptyList());
	}

	/**
	 * Same lookup as in the plugin configuration service. A registered definition's provider is
	 * mapped straight through.
	 */
	private Optional<PluginConfigurationProvider> getPluginProvider(String pluginId) {
		return registry.getByPluginId(pluginId).map(PluginConfigurationTransferDefinition::getProvider);
	}
}
