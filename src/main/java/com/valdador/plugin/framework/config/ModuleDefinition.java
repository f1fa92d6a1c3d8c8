package com.valdador.plugin.framework.config;

import org.w3c.dom.Element;

/**
 * One module element of a plugin descriptor: its type (the element name), key and attributes.
 */
public class ModuleDefinition {

    private final Element element;

    public ModuleDefinition(Element element) {
        this.element = element;
    }

    public Element getElement() {
        return element;
    }

    /**
     * Module type, the name of the element, e.g. "gadget".
     */
    public String getName() {
        return element.getTagName();
    }

    /**
     * Value of the "key" attribute; null when absent.
     */
    public String getKey() {
        return element.hasAttribute("key") ? element.getAttribute("key") : null;
    }

    @Override
    public String toString() {
        return getName() + "[" + getKey() + "]";
    }

}
