/*
 * Builds the fast-view gadget definition from a classpath XML file, and at startup registers a
 * provider of configuration-transfer property mappings for the same gadget key. The registered
 * provider is a lambda that calls getPropertiesMappings each time it is invoked, so the list of
 * views is read from the favourites exporter when the registry asks for it, not at registration.
 * The gadgetKey field ties the definition, the registry entry and the view parameter key together.
 */
package com.valdador.pwfl.dashboard.internal.gadget.views;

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
import java.util.List;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.io.ClassPathResource;
import org.springframework.stereotype.Component;

@Component
public class ViewGadgetGenerator {

    /**
     * Used as the definition key, as the registration key and as the prefix of the view parameter
     * key; changing it changes all three at once.
     */
    private final String gadgetKey = "com.valdador.plugin-plusworkflow-gadgets:fast-view";

    @Autowired
    private GadgetDefinitionParser parser;

    @Autowired
    private SystemGadgetDefinitionFactory systemGadgetDefinitionFactory;

    @Autowired
    private ParameterGadgetMapper parameterGadgetMapper;

    @Autowired
    private ConfigurationExporterFavourites configurationExporterFavourites;

    @Autowired
    private SystemConfigurationPropertiesMapperRegistry systemConfigurationPropertiesMapperRegistry;

    /**
     * Runs once after injection, so the registry field is already set when the definition is
     * registered.
     */
    @PostConstruct
    private void init() {
        // The lambda defers the work: mappings are rebuilt from the current views on every call of
        // the provider instead of being captured here.
        SystemMappingsProvider provider = () -> getPropertiesMappings();
        final ConfigurationTransferMappingsDefinition definition = new ConfigurationTransferMappingsDefinition(gadgetKey, provider);
        this.systemConfigurationPropertiesMapperRegistry.register(definition);
    }

    public SystemGadgetDefinition generate() {
        GadgetXml xml;
        try {
            String xmlPath = "dashboard/gadget/views.xml";
            xml = this.parser.parse(null, new ClassPathResource(xmlPath));
        } catch (Exception e) {
            // Any parse failure, including a missing file, surfaces as an unchecked
            // PluginsException with the original cause.
            throw new PluginsException("Could not parse gadget definition from file [dashboard/gadget/views.xml]", e);
        }
        return systemGadgetDefinitionFactory.create(gadgetKey, xml);
    }


    /**
     * Returns a list with exactly one mapping: every view from the favourites exporter, each
     * converted by the parameter gadget mapper, grouped under the gadget's view parameter key.
     * With no views, that single mapping carries an empty list.
     */
    private List<PluginConfigurationPropertiesMapping> getPropertiesMappings() {
        List<PluginConfigurationPropertiesMapping> mappings = new ArrayList<>();
        final List<PluginConfigurationPropertiesMap> mapping = configurationExporterFavourites.getAllViews().stream()
                .map(view -> parameterGadgetMapper.getMappedUserSearchView(view))
                .collect(Collectors.toList());
        // Parameter keys take the form gadgetKey + ":view", e.g.
        // "com.valdador.plugin-plusworkflow-gadgets:fast-view:view".
        final String gadgetParameterKey = gadgetKey + ":view";
        final PluginConfigurationPropertiesMapping viewMappings = new PluginConfigurationPropertiesMapping(gadgetParameterKey, mapping);
        mappings.add(viewMappings);
        return mappings;
    }

}
