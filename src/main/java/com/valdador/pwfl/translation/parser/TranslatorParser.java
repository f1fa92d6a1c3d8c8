/*
 * Reads a resource into TranslatorNode objects by unmarshalling the 'translators' root through a
 * StAX reader, and wraps any failure in a TranslatorParserException naming the file.
 */
package com.valdador.pwfl.translation.parser;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.Unmarshaller;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamReader;

import org.apache.commons.io.IOUtils;
import org.springframework.core.io.Resource;

/**
 * This class parse resource containing XML file using JAXB.
 */
public class TranslatorParser {

    public List<TranslatorNode> parse(Resource resource) {
        InputStream is = null;
        try {
            is = resource.getInputStream();
            // A new context is built on each call; TranslatorsNode's fields reach the other node
            // classes.
            JAXBContext jaxbContext = JAXBContext.newInstance(TranslatorsNode.class);
            Unmarshaller unmarshaller = jaxbContext.createUnmarshaller();
            // External entities are not resolved
            XMLInputFactory inputFactory = XMLInputFactory.newFactory();
            inputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
            XMLStreamReader reader = inputFactory.createXMLStreamReader(is);
            // Malformed XML or an unexpected root throws here and ends in the catch block.
            TranslatorsNode translators = (TranslatorsNode)unmarshaller.unmarshal(reader);
            return translators != null ? translators.getTranslators() : new ArrayList<TranslatorNode>();
        } catch (Exception e) {
            throw new TranslatorParserException("Error during parsing file: " + resource.getFilename(), e);
        } finally {
            // Runs on success and failure alike; a null stream from a failed getInputStream is
            // ignored.
            IOUtils.closeQuietly(is);
        }
    }

}
