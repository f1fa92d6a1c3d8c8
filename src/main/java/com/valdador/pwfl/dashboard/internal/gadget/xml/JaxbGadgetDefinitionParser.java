/*
 * Reads a gadget definition resource into a GadgetXml object with JAXB, feeding it through a StAX
 * reader whose factory has external entity support turned off. The plugin argument is not used;
 * only the resource matters. Both the URL stream and the reader are closed on every path,
 * including a failed unmarshal.
 */
package com.valdador.pwfl.dashboard.internal.gadget.xml;

import com.valdador.plugin.dashboard.gadget.xml.GadgetDefinitionParser;
import com.valdador.plugin.dashboard.gadget.xml.GadgetXml;
import com.valdador.plugin.framework.Plugin;

import java.io.InputStream;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.Unmarshaller;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamReader;

import org.springframework.core.io.Resource;
import org.springframework.stereotype.Component;
import org.springframework.util.Assert;

@Component
public class JaxbGadgetDefinitionParser implements GadgetDefinitionParser {

	@Override
	public GadgetXml parse(Plugin plugin, Resource definition) throws Exception {
		// Both checks throw IllegalArgumentException before any parsing starts, so a missing file
		// is reported without opening a stream.
		Assert.notNull(definition, "Definition resource must not be null");
		Assert.isTrue(definition.exists(), "Gadget definition does not exists");
		// A new JAXB context is created on every call.
		JAXBContext context = JAXBContext.newInstance(GadgetXml.class);
		Unmarshaller unmarshaller = context.createUnmarshaller();
		// external entities are not resolved while reading the definition
		XMLInputFactory inputFactory = XMLInputFactory.newInstance();
		inputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
		// try-with-resources closes the URL stream; the inner finally closes the StAX reader,
		// which does not close its underlying input itself.
		try (InputStream input = definition.getURL().openStream()) {
			XMLStreamReader reader = inputFactory.createXMLStreamReader(input);
			try {
				return (GadgetXml) unmarshaller.unmarshal(reader);
			} finally {
				reader.close();
			}
		}
	}

}
