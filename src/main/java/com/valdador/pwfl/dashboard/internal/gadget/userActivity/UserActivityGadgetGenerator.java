/*
 * Builds the system gadget definition for the user-activity gadget: a fixed classpath XML file is
 * parsed by the injected parser, and the result is handed to the injected factory under a fixed
 * gadget key.
 */
package com.valdador.pwfl.dashboard.internal.gadget.userActivity;

import com.valdador.plugin.dashboard.gadget.xml.GadgetDefinitionParser;
import com.valdador.plugin.dashboard.gadget.xml.GadgetXml;
import com.valdador.plugin.framework.PluginsException;
import com.valdador.pwfl.dashboard.internal.gadget.SystemGadgetDefinition;
import com.valdador.pwfl.dashboard.internal.gadget.SystemGadgetDefinitionFactory;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.io.ClassPathResource;
import org.springframework.stereotype.Component;

@Component
public class UserActivityGadgetGenerator {

    @Autowired
    private GadgetDefinitionParser parser;

    @Autowired
    private SystemGadgetDefinitionFactory systemGadgetDefinitionFactory;

    public SystemGadgetDefinition generate() {
        GadgetXml xml;
        try {
            String xmlPath = "dashboard/gadget/userActivity.xml";
            // No plugin is passed to the parser; the file is looked up on the application
            // classpath through a Spring ClassPathResource.
            xml = this.parser.parse(null, new ClassPathResource(xmlPath));
        } catch (Exception e) {
            // Any exception from the parser is rethrown as an unchecked PluginsException that
            // keeps the cause and names the file, so callers need no checked handling.
            throw new PluginsException("Could not parse gadget definition from file [dashboard/gadget/userActivity.xml]", e);
        }
        return this.systemGadgetDefinitionFactory.create("com.valdador.dashboard:user-activity-gadget", xml);
    }

}
