/*
 * Builds the tile gadget from "dashboard/gadget/tile.xml" and, at startup, registers a
 * configuration-transfer mapping provider under the tile key. When called, the provider fetches
 * views, reports, user dashboards, document classes and links from
 * ConfigurationExporterFavourites. ParameterGadgetMapper turns each item into a map, and each kind
 * is grouped under its own parameter key. The view maps are published twice: once for the tile
 * view parameter and once for the fast-view parameter.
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
import com.valdador.pwfl.dashboard.internal.support.ParameterGadgetMapper;
import com.valdador.pwfl.favourites.configurationTransfer.ConfigurationExporterFavourites;
import com.valdador.pwfl.plugin.modules.configurationTransfer.ConfigurationTransferMappingsDefinition;
import com.valdador.pwfl.plugin.modules.configurationTransfer.SystemMappingsProvider;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.io.ClassPathResource;
import org.springframework.stereotype.Component;

@Component
public class TileGadgetGenerator {

	/**
	 * Each parameter key labels one mapping list built by getPropertiesMappings. These are public
	 * instance fields, not static constants.
	 */
	public final String fastViewParameterKey = "com.valdador.plugin-favourites:fast-view-gadget-parameter";
	public final String tileGadgetViewTypeParameterKey = "com.valdador.plugin-favourites:tile-gadget:myview:parameter";
	public final String tileGadgetReportTypeParameterKey = "com.valdador.plugin-favourites:tile-gadget:report:parameter";
	public final String tileGadgetUserDashboardTypeParameterKey = "com.valdador.plugin-favourites:tile-gadget:dashboard:parameter";
	public final String tileGadgetDocClassTypeParameterKey = "com.valdador.plugin-favourites:tile-gadget:docclass:parameter";
	public final String tileGadgetLinkTypeParameterKey = "com.valdador.plugin-favourites:tile-gadget:document_set:parameter";
	public final String tileGadgetKey = "com.valdador.plugin-favourites:tile-gadget";

	@Autowired
	private GadgetDefinitionParser parser;
	@Autowired
	private SystemGadgetDefinitionFactory systemGadgetDefinitionFactory;
	@Autowired
	private ParameterGadgetMapper parameterGadgetMapper;
	@Autowired
	private SystemConfigurationPropertiesMapperRegistry systemConfigurationPropertiesMapperRegistry;
	@Autowired
	private ConfigurationExporterFavourites configurationExporterFavourites;

	@PostConstruct
	private void init() {
		// The provider is lazy; nothing is fetched from the exporter until the registry calls it.
		SystemMappingsProvider provider = this::getPropertiesMappings;
		ConfigurationTransferMappingsDefinition definition = new ConfigurationTransferMappingsDefinition(tileGadgetKey,
				provider);
		systemConfigurationPropertiesMapperRegistry.register(definition);
	}

	public SystemGadgetDefinition generate() {
		GadgetXml xml;
		try {
			String xmlPath = "dashboard/gadget/tile.xml";
			xml = parser.parse(null, new ClassPathResource(xmlPath));
		} catch (Exception e) {
			// A parse failure becomes a PluginsException naming the file, which stops the startup
			// registration in SystemGadgetsGenerator.
			throw new PluginsException("Could not parse gadget definition from file [" + "dashboard/gadget/tile.xml" + "]", e);
		}
		return systemGadgetDefinitionFactory.create(tileGadgetKey, xml);
	}

	private List<PluginConfigurationPropertiesMapping> getPropertiesMappings() {
		// Arrays.asList gives a fixed-size list, so it is copied into an ArrayList before adding;
		// adding to it directly would throw UnsupportedOperationException. The result holds six
		// mappings in this order: tile view, fast view, report, dashboard, document class, link.
		List<PluginConfigurationPropertiesMapping> mappings = new ArrayList<>(generateViewMappings());
		mappings.add(generateReportMappings());
		mappings.add(generateDashboardMappings());
		mappings.add(generateDocClassMappings());
		mappings.add(generateLinkMappings());
		return mappings;
	}

	private List<PluginConfigurationPropertiesMapping> generateViewMappings() {
		List<PluginConfigurationPropertiesMap> mapping = configurationExporterFavourites.getAllViews().stream()
				.map(view -> parameterGadgetMapper.getMappedUserSearchView(view)).collect(Collectors.toList());
		// Both mappings share the same list instance, so the tile-view and fast-view keys always
		// carry identical entries.
		return Arrays.asList(new PluginConfigurationPropertiesMapping(tileGadgetViewTypeParameterKey, mapping),
				new PluginConfigurationPropertiesMapping(fastViewParameterKey, mapping));

	}

	private PluginConfigurationPropertiesMapping generateDashboardMappings() {
		// Produces one map per dashboard; with no dashboards the mapping is still returned,
		// holding an empty list.
		List<PluginConfigurationPropertiesMap> mapping = configurationExporterFavourites.getAllDashboards().stream()
				.map(dashboard -> parameterGadgetMapper.getMappedDashboards(dashboard)).collect(Collectors.toList());

		return new PluginConfigurationPropertiesMapping(tileGadgetUserDashboardTypeParameterKey, mapping);
	}

	private PluginConfigurationPropertiesMapping generateReportMappings() {
		// Same pattern for reports: one map per report, under the report parameter key.
		List<PluginConfigurationPropertiesMap> mapping = configurationExporterFavourites.getAllReports().stream()
				.map(report -> parameterGadgetMapper.getMappedReport(report)).collect(Collectors.toList());

		return new PluginConfigurationPropertiesMapping(tileGadgetReportTypeParameterKey, mapping);
	}

	private PluginConfigurationPropertiesMapping generateDocClassMappings() {
		// Document classes are converted through getMappedDocClasses, keyed by the docclass
		// parameter.
		List<PluginConfigurationPropertiesMap> mapping = configurationExporterFavourites.getAllDocClasses().stream()
				.map(docClass -> parameterGadgetMapper.getMappedDocClasses(docClass)).collect(Collectors.toList());

		return new PluginConfigurationPropertiesMapping(tileGadgetDocClassTypeParameterKey, mapping);
	}

	private PluginConfigurationPropertiesMapping generateLinkMappings() {
		// Links are stored under the key whose name ends in "document_set:parameter", not under a
		// key that mentions links.
		List<PluginConfigurationPropertiesMap> mapping = configurationExporterFavourites.getAllLinks().stream()
				.map(link -> parameterGadgetMapper.getMappedLinks(link)).collect(Collectors.toList());

		return new PluginConfigurationPropertiesMapping(tileGadgetLinkTypeParameterKey, mapping);
	}
}
