package com.valdador.pwfl.xpdl.builder;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Common part of the XPDL element builders: the XPDL 1.0 namespace, the date format of the
 * editor and extended attributes.
 */
abstract class XpdlBaseBuilder {

    protected static final String XPDL_NAMESPACE = "http://www.wfmc.org/2002/XPDL1.0";

    protected static final DateTimeFormatter DATE_TIME_FORMATTER = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    /**
     * The element this builder describes, created in the given document (not yet attached).
     */
    public abstract Element buildElement(Document document);

    protected String formatDateTime(LocalDateTime dateTime) {
        return dateTime.format(DATE_TIME_FORMATTER);
    }

    protected Element createElement(Document document, String name) {
        return document.createElementNS(XPDL_NAMESPACE, "xpdl:" + name);
    }

    protected void addExtendedAttribute(Document document, Element extendedAttributes, String name, String value) {
        Element extendedAttribute = createElement(document, "ExtendedAttribute");
        extendedAttribute.setAttribute("Name", name);
        extendedAttribute.setAttribute("Value", value);
        extendedAttributes.appendChild(extendedAttribute);
    }
}
