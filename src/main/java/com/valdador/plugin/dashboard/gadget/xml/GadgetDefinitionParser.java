package com.valdador.plugin.dashboard.gadget.xml;

import com.valdador.plugin.framework.Plugin;

import org.springframework.core.io.Resource;

/**
 * Reads the XML definition of a gadget.
 */
public interface GadgetDefinitionParser {

    GadgetXml parse(Plugin plugin, Resource definition) throws Exception;

}
