/*
 * Builds the system gadget definition for the last-activity gadget from an XML file on the
 * classpath. generate parses dashboard/gadget/lastActivity.xml and hands the result to the factory
 * under a fixed gadget key. Nothing is cached, so every call parses the file again.
 */
package com.valdador.pwfl.dashboard.internal.gadget.lastActivity;

import com.valdador.plugin.dashboard.gadget.xml.GadgetDefinitionParser;
import com.valdador.plugin.dashboard.gadget.xml.GadgetXml;
import com.valdador.plugin.framework.PluginsException;
import com.valdador.pwfl.dashboard.internal.gadget.SystemGadgetDefinition;
import com.valdador.pwfl.dashboard.internal.gadget.SystemGadgetDefinitionFactory;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.io.ClassPathResource;
import org.springframework.stereotype.Component;

@Component
public class LastActivityGadgetGenerator {
    @Autowired
    private GadgetDefinitionParser parser;

    @Autowired
    private SystemGadgetDefinitionFactory systemGadgetDefinitionFactory;

    public SystemGadgetDefinition generate() {
        GadgetXml xml;
        try {
            xml = parser.parse(null, new ClassPathResource("dashboard/gadget/lastActivity.xml"));
        } catch (Exception e) {
            // Any parse failure, checked or unchecked, is rethrown as the plugin framework's
            // exception, with the file path in the message and the cause attached.
            throw new PluginsException("Could not parse gadget definition from file [dashboard/gadget/lastActivity.xml]", e);
        }
        return systemGadgetDefinitionFactory.create("com.valdador.dashboard:last-activity", xml);
    }
}
