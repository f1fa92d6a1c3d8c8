/*
 * Builds the favourites gadget from its classpath XML. It also registers a configuration-transfer
 * mapping provider under the same gadget key. The provider is a method reference, so favourites
 * sets are read only when the registry calls it, and each call reflects the sets that exist at
 * that moment.
 */
package com.valdador.pwfl.dashboard.internal.gadget.favourites;

import com.valdador.plugin.dashboard.gadget.xml.GadgetDefinitionParser;
import com.valdador.plugin.dashboard.gadget.xml.GadgetXml;
import com.valdador.plugin.framework.PluginsException;
import com.valdador.pwfl.configuration.dashboard.SystemConfigurationPropertiesMapperRegistry;
import com.valdador.pwfl.configuration.plugins.mapper.PluginConfigurationPropertiesMap;
import com.valdador.pwfl.configuration.plugins.mapper.PluginConfigurationPropertiesMapping;
import com.valdador.pwfl.dashboard.internal.gadget.SystemGadgetDefinition;
import com.valdador.pwfl.dashboard.internal.gadget.SystemGadgetDefinitionFactory;
import com.valdador.pwfl.favourites.FavouritesService;
import com.valdador.pwfl.favourites.FavouritesSet;
import com.valdador.pwfl.plugin.modules.configurationTransfer.ConfigurationTransferMappingsDefinition;
import com.valdador.pwfl.plugin.modules.configurationTransfer.SystemMappingsProvider;

import java.util.LinkedList;
import java.util.List;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.io.ClassPathResource;
import org.springframework.stereotype.Component;

@Component
public class FavouritesGadgetGenerator {

	/**
	 * Used both as the gadget definition key and as the mapping definition key; the single mapping
	 * it produces is stored under this key plus ":set".
	 */
	private final String gadgetKey = "com.valdador.plugin-favourites:favourites-gadget";

	@Autowired
	private GadgetDefinitionParser parser;
	@Autowired
	private SystemGadgetDefinitionFactory systemGadgetDefinitionFactory;
	@Autowired
	private FavouritesService favouritesService;
	@Autowired
	private SystemConfigurationPropertiesMapperRegistry systemConfigurationPropertiesMapperRegistry;

	@PostConstruct
	private void init() {
		// No favourites are queried here; getPropertiesMappings runs each time the registry
		// invokes the provider.
		SystemMappingsProvider provider = this::getPropertiesMappings;
		ConfigurationTransferMappingsDefinition definition = new ConfigurationTransferMappingsDefinition(gadgetKey,
				provider);
		systemConfigurationPropertiesMapperRegistry.register(definition);
	}

	public SystemGadgetDefinition generate() {
		GadgetXml xml;
		try {
			String xmlPath = "dashboard/gadget/favourites.xml";
			xml = parser.parse(null, new ClassPathResource(xmlPath));
		} catch (Exception e) {
			// A failure is wrapped in PluginsException with the file path, like the other
			// generators.
			throw new PluginsException("Could not parse gadget definition from file [" + "dashboard/gadget/favourites.xml" + "]", e);
		}
		return systemGadgetDefinitionFactory.create(gadgetKey, xml);
	}

	private List<PluginConfigurationPropertiesMapping> getPropertiesMappings() {
		List<PluginConfigurationPropertiesMapping> mappings = new LinkedList<PluginConfigurationPropertiesMapping>();
		List<PluginConfigurationPropertiesMap> mapping = new LinkedList<PluginConfigurationPropertiesMap>();
		List<FavouritesSet> sets = favouritesService.getAll();
		for (FavouritesSet set : sets) {
			// Joins the set name and the owner's user name with the shared separator, so sets
			// named "Daily" owned by users u1 and u2 map to different names. Each set needs a
			// user, or this line throws.
			String uniqueName = set.getName() + PluginConfigurationPropertiesMap.PROPERTY_VALUE_SEPARATOR + set.getUser().getUserName();
			// Pairs the set id, turned into a string, with its portable name.
			mapping.add(new PluginConfigurationPropertiesMap(set.getId().toString(), uniqueName));
		}
		// Always returns exactly one mapping, with an empty map list when there are no sets.
		PluginConfigurationPropertiesMapping pluginConfigurationPropertiesMapping = new PluginConfigurationPropertiesMapping(gadgetKey + ":set",
				mapping);
		mappings.add(pluginConfigurationPropertiesMapping);
		return mappings;
	}
}
