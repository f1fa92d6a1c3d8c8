/*
 * Routes each plugin configuration operation to the provider held by the plugin's transfer
 * definition in the registry, looked up by plugin id. Lookups by plugin id are optional results.
 * The two validation methods return an empty result list when the plugin is not registered, but
 * import throws instead. sortPluginsByImportOrder asks each provider which plugin ids to import
 * after. It builds a directed acyclic graph from those ids and reads it back in topological order,
 * so the caller gets a sequence that respects every declared dependency among the given plugins.
 */
package com.valdador.pwfl.configuration.plugins;

import com.valdador.plugin.framework.PluginsException;
import com.valdador.plugin.framework.service.Provides;
import com.valdador.pwfl.configuration.audit.ConfigurationTransferAudit;
import com.valdador.pwfl.configuration.dto.ConfigurationDtoRoot;
import com.valdador.pwfl.configuration.dto.plugins.PluginConfigurationDtoRoot;
import com.valdador.pwfl.configuration.validators.ConfigurationElementTransferValidatorResult;
import com.valdador.pwfl.plugin.modules.configurationTransfer.ConfigurationTransferRegistry;
import com.valdador.pwfl.plugin.modules.configurationTransfer.PluginConfigurationTransferDefinition;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.Getter;
import lombok.extern.slf4j.Slf4j;

import org.jgrapht.graph.DefaultEdge;
import org.jgrapht.graph.DirectedAcyclicGraph;
import org.jgrapht.traverse.TopologicalOrderIterator;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Slf4j
@Service
@Provides(PluginConfigurationService.class)
public class PluginConfigurationServiceImpl implements PluginConfigurationService {

	@Autowired
	private ConfigurationTransferRegistry registry;

	@Override
	public Optional<PluginConfigurationTransferDefinition> getPluginTransferDefinitionByPluginId(String pluginId) {
		return registry.getByPluginId(pluginId);
	}

	@Override
	public List<PluginConfigurationTransferDefinition> getAllPluginTransferDefinitions() {
		return registry.getAll();
	}

	@Override
	public List<PluginConfigurationDtoRoot> getAllPluginConfigurations() {
		// Definitions whose provider exports null are dropped, so the result can be shorter than
		// the registry. Each kept provider's exportConfig is called twice, once for the filter and
		// once for the map.
		List<PluginConfigurationDtoRoot> plugins = registry.getAll().stream()
				.filter(definition -> definition.getProvider().exportConfig() != null)
				.map(definition -> definition.getProvider().exportConfig())
				.collect(Collectors.toList());

		// Only the plugin ids are logged, not the exported content.
		log.trace("[CONFIG TRANSFER] Plugins {} imported",
				plugins.stream().map(PluginConfigurationDtoRoot::getPluginId).collect(Collectors.toList()));
		return plugins;
	}

	@Override
	public List<ConfigurationElementTransferValidatorResult> validateExportConfig(PluginConfigurationDtoRoot pluginConfig, ConfigurationDtoRoot configuratoin) {
		// An unregistered plugin id yields an empty list, which callers see the same as "no
		// validation findings".
		return getPluginProvider(pluginConfig.getPluginId())
				.map(provider -> provider.validateExportConfig(pluginConfig, configuratoin))
				.orElse(Collections.emptyList());
	}

	@Override
	public List<ConfigurationElementTransferValidatorResult> validateImportConfig(PluginConfigurationDtoRoot pluginConfig, ConfigurationDtoRoot configuratoin) {
		return getPluginProvider(pluginConfig.getPluginId())
				.map(provider -> provider.validateImportConfig(pluginConfig, configuratoin))
				.orElse(Collections.emptyList());
	}

	/**
	 * Asks the plugin's provider which plugin ids it must be imported after. An unregistered
	 * plugin has no prerequisites.
	 */
	private Set<String> importPluginAfterPluginsIds(PluginConfigurationDtoRoot plugin) {
		return getPluginProvider(plugin.getPluginId())
				.map(provider -> provider.importMeAfterPluginsIds(plugin))
				.orElse(Collections.emptySet());
	}

	@Override
	@Transactional
	public void importPluginConfiguration(PluginConfigurationDtoRoot config, ConfigurationTransferAudit importAudit) {
		// Runs inside one Spring transaction, so the provider's import work shares it.
		Optional<PluginConfigurationProvider> provider = getPluginProvider(config.getPluginId());
		if (provider.isPresent()) {
			provider.get().importConfig(config, importAudit);
		} else {
			// The message names the DTO's class rather than the plugin id.
			throw new PluginsException("Plugin with configuration dto root class " + config.getClass() + " not registered");
		}
	}

	private Optional<PluginConfigurationProvider> getPluginProvider(String pluginId) {
		return registry.getByPluginId(pluginId).map(PluginConfigurationTransferDefinition::getProvider);
	}

	@Override
	public List<PluginConfigurationDtoRoot> sortPluginsByImportOrder(List<PluginConfigurationDtoRoot> plugins) {
		// Vertices are PluginDependency wrappers, and an edge from X to Y means X must be imported
		// before Y.
		DirectedAcyclicGraph<PluginDependency, DefaultEdge> graph = new DirectedAcyclicGraph<>(DefaultEdge.class);

		List<PluginDependency> dependencies = new ArrayList<>();
		for (PluginConfigurationDtoRoot plugin : plugins) {
			dependencies.add(new PluginDependency(plugin, importPluginAfterPluginsIds(plugin)));
		}

		// Collectors.toMap throws IllegalStateException if two given plugins share a plugin id, so
		// ids in the input must be unique.
		Map<String, PluginDependency> dependencyPluginNameToDependencyMap = dependencies.stream()
				.collect(Collectors.toMap(dependency -> dependency.getPlugin().getPluginId(), dependency -> dependency));

		for (PluginDependency dependency : dependencies) {
			// Every plugin is added as a vertex, so plugins with no dependencies still appear in
			// the result.
			graph.addVertex(dependency);
			for (String dependentPluginId : dependency.getDependentPlugins()) {
				PluginDependency dependentPlugin = dependencyPluginNameToDependencyMap.get(dependentPluginId);
				// Prerequisite ids that are not among the given plugins are ignored, so they
				// impose no ordering.
				if (dependentPlugin != null) {
					// Re-adding a vertex already in the graph leaves it unchanged, because the map
					// returns the same instance created in the first loop.
					graph.addVertex(dependentPlugin);
					// Example: if A lists B, this adds the edge B→A, and B is emitted before A. If
					// an edge would close a cycle, including a plugin listing itself,
					// DirectedAcyclicGraph rejects it with IllegalArgumentException.
					graph.addEdge(dependentPlugin, dependency);
				}
			}
		}

		// The topological order puts every vertex after all vertices with edges into it.
		TopologicalOrderIterator<PluginDependency, DefaultEdge> moreDependencyFirstIterator = new TopologicalOrderIterator<>(graph);

		List<PluginConfigurationDtoRoot> sortedPlugins = new ArrayList<>();
		moreDependencyFirstIterator.forEachRemaining(dependency -> sortedPlugins.add(dependency.getPlugin()));

		return sortedPlugins;
	}

	/**
	 * Pairs a plugin's configuration with the ids it must be imported after. It defines no equals
	 * or hashCode, so the graph tells vertices apart by identity.
	 */
	class PluginDependency {

		@Getter
		private final PluginConfigurationDtoRoot plugin;

		@Getter
		private final Set<String> dependentPlugins;

		public PluginDependency(PluginConfigurationDtoRoot plugin, Set<String> dependentPlugins) {
			this.plugin = plugin;
			this.dependentPlugins = dependentPlugins;
		}
	}

}
