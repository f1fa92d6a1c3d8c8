/*
 * Builds the system gadget definition for the introduction gadget from an XML file on the
 * classpath. generate parses dashboard/gadget/introduction.xml and passes the parsed XML to the
 * factory under a fixed gadget key. Each call reads and parses the file again.
 */
package com.valdador.pwfl.dashboard.internal.gadget.introduction;

import com.valdador.plugin.dashboard.gadget.xml.GadgetDefinitionParser;
import com.valdador.plugin.dashboard.gadget.xml.GadgetXml;
import com.valdador.plugin.framework.PluginsException;
import com.valdador.pwfl.dashboard.internal.gadget.SystemGadgetDefinition;
import com.valdador.pwfl.dashboard.internal.gadget.SystemGadgetDefinitionFactory;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.io.ClassPathResource;
import org.springframework.stereotype.Component;

@Component
public class IntroductionGadgetGenerator {

    @Autowired
    private GadgetDefinitionParser parser;

    @Autowired
    private SystemGadgetDefinitionFactory systemGadgetDefinitionFactory;

    public SystemGadgetDefinition generate() {
        GadgetXml xml;
        try {
            xml = parser.parse(null, new ClassPathResource("dashboard/gadget/introduction.xml"));
        } catch (Exception e) {
            // Catching Exception turns any parse failure, checked or unchecked, into the plugin
            // framework's exception and keeps the file path in the message.
            throw new PluginsException("Could not parse gadget definition from file [dashboard/gadget/introduction.xml]", e);
        }
        return systemGadgetDefinitionFactory.create("com.valdador.plugin-dashboard:introduction-gadget", xml);
    }

}
