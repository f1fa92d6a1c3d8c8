/*
 * Loads tile definitions once, when constructed: each configured XML file is read from the web
 * application, its definition elements are collected by name, and then each one is resolved along
 * its extends chain into a ComponentDefinition held in a map. After construction the map is only
 * read, by getDefinition. A definition in a later file replaces an earlier one of the same name,
 * because elements are keyed by name before any is resolved.
 */
package com.valdador.org.apache.struts.tiles;

import jakarta.servlet.ServletContext;
import jakarta.servlet.ServletRequest;

import java.io.InputStream;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The definitions read from the definition files (tiles-definitions/definition elements with
 * name, path, extends and controllerClass, and put children with name and value). A definition
 * that extends another takes the other's path, controller and attributes where it sets none.
 */
public class ComponentDefinitionsFactory {

    private static final Logger log = LoggerFactory.getLogger(ComponentDefinitionsFactory.class);

    private final Map<String, ComponentDefinition> definitions = new HashMap<>();

    /**
     * A definition file the web application does not hold is logged and skipped.
     */
    ComponentDefinitionsFactory(ServletContext servletContext, DefinitionsFactoryConfig config) {
        // All files are gathered before any definition is resolved, so a definition may extend one
        // declared in a later file.
        Map<String, Element> elements = new LinkedHashMap<>();
        // A null file list counts as empty, which leaves the factory with no definitions.
        String files = config.getDefinitionConfigFiles() != null ? config.getDefinitionConfigFiles() : "";
        // For example "/a.xml, /b.xml" gives two names; a blank entry, such as the one after a
        // trailing comma, is skipped, and each name is trimmed before lookup.
        for (String file : files.split(",")) {
            if (file.isBlank()) {
                continue;
            }
            try (InputStream input = servletContext.getResourceAsStream(file.trim())) {
                if (input == null) {
                    log.warn("Tiles definitions file {} not found", file.trim());
                    continue;
                }
                DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                factory.setValidating(config.isParserValidate());
                // External DTDs are not loaded in non-validating mode, so parsing does not need to
                // reach the DTD the files reference.
                factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
                Document document = factory.newDocumentBuilder().parse(input);
                NodeList nodes = document.getElementsByTagName("definition");
                for (int i = 0; i < nodes.getLength(); i++) {
                    Element element = (Element) nodes.item(i);
                    elements.put(element.getAttribute("name"), element);
                }
            } catch (Exception e) {
                // Any read or parse failure stops construction of the whole factory, with the file
                // named in the message.
                throw new IllegalStateException("Cannot read Tiles definitions file " + file.trim(), e);
            }
        }
        for (String name : elements.keySet()) {
            definitions.put(name, resolve(name, elements, 0));
        }
    }

    private ComponentDefinition resolve(String name, Map<String, Element> elements, int depth) {
        Element element = elements.get(name);
        // Going deeper than the number of elements can only happen through a cycle, for example a
        // extends b and b extends a; a cycle and a missing parent both end here.
        if (element == null || depth > elements.size()) {
            throw new IllegalStateException("Tiles definition " + name + " not found or extends itself");
        }
        String path = emptyToNull(element.getAttribute("path"));
        String controllerClass = emptyToNull(element.getAttribute("controllerClass"));
        Map<String, Object> attributes = new HashMap<>();
        String parentName = emptyToNull(element.getAttribute("extends"));
        if (parentName != null) {
            ComponentDefinition parent = resolve(parentName, elements, depth + 1);
            // Parent attributes go in first so that the child's own put elements, added below,
            // override them.
            attributes.putAll(parent.getAttributes());
            path = path != null ? path : parent.getPath();
            // The resolved parent does not expose its controller class, so the class is looked up
            // again in the raw elements.
            controllerClass = controllerClass != null ? controllerClass : parentControllerClass(parentName, elements);
        }
        // Put elements are found at any depth under this definition, in document order, so a later
        // put of the same name overrides an earlier one.
        NodeList puts = element.getElementsByTagName("put");
        for (int i = 0; i < puts.getLength(); i++) {
            Element put = (Element) puts.item(i);
            // A value attribute wins over the body text; without one, the element's text is the
            // value.
            String value = put.hasAttribute("value") ? put.getAttribute("value") : put.getTextContent();
            attributes.put(put.getAttribute("name"), value);
        }
        return new ComponentDefinition(name, path, attributes, controllerClass);
    }

    private String parentControllerClass(String parentName, Map<String, Element> elements) {
        String own = emptyToNull(elements.get(parentName).getAttribute("controllerClass"));
        String grandParent = emptyToNull(elements.get(parentName).getAttribute("extends"));
        // Climbs the extends chain until a definition names a controller class or has no parent;
        // for c extends b extends a, where only a sets one, c gets a's class.
        return own != null || grandParent == null ? own : parentControllerClass(grandParent, elements);
    }

    /**
     * getAttribute gives an empty string for a missing attribute, so this treats absent and empty
     * alike.
     */
    private static String emptyToNull(String value) {
        return value == null || value.isEmpty() ? null : value;
    }

    /**
     * @throws NoSuchDefinitionException when no definition has the name
     */
    public ComponentDefinition getDefinition(String name, ServletRequest request, ServletContext servletContext)
            throws NoSuchDefinitionException {
        // Callers get the shared instance held in the map, not a copy.
        ComponentDefinition definition = definitions.get(name);
        if (definition == null) {
            throw new NoSuchDefinitionException("Tiles definition " + name + " not found");
        }
        return definition;
    }
}
