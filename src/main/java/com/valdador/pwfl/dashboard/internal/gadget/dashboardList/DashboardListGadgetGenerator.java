/*
 * Reads "dashboard/gadget/dashboardList.xml" from the classpath, parses it, and has the factory
 * build the dashboard-list definition from it under a fixed key.
 */
package com.valdador.pwfl.dashboard.internal.gadget.dashboardList;

import com.valdador.plugin.dashboard.gadget.xml.GadgetDefinitionParser;
import com.valdador.plugin.dashboard.gadget.xml.GadgetXml;
import com.valdador.plugin.framework.PluginsException;
import com.valdador.pwfl.dashboard.internal.gadget.SystemGadgetDefinition;
import com.valdador.pwfl.dashboard.internal.gadget.SystemGadgetDefinitionFactory;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.io.ClassPathResource;
import org.springframework.stereotype.Component;

@Component
public class DashboardListGadgetGenerator {
	
	@Autowired
	private GadgetDefinitionParser parser;
	@Autowired
	private SystemGadgetDefinitionFactory systemGadgetDefinitionFactory;

	public SystemGadgetDefinition generate() {
		GadgetXml xml;
		try {
			String xmlPath = "dashboard/gadget/dashboardList.xml";
			xml = parser.parse(null, new ClassPathResource(xmlPath));
		} catch (Exception e) {
			// Any read or parse failure is rethrown as PluginsException naming the file. This
			// stops SystemGadgetsGenerator before the gadgets that follow are registered.
			throw new PluginsException("Could not parse gadget definition from file [dashboard/gadget/dashboardList.xml]", e);
		}
		// The factory rejects a null key or XML, and the key given here is the one the definition
		// reports.
		return systemGadgetDefinitionFactory.create("com.valdador.dashboard:dashboard-list", xml);
	}

}
