package com.valdador.plugin.dashboard.gadget;

import com.valdador.plugin.dashboard.gadget.xml.config.PropertyXml;

/**
 * Creates gadget properties from their XML definitions.
 */
public interface GadgetPropertyFactory {

	Property<?> createProperty(PropertyXml definition);

}
