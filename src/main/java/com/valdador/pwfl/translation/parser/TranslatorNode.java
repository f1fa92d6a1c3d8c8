/*
 * Holds one parsed 'translator' element: its name and the bundle children that JAXB adds to the
 * list in document order.
 */
package com.valdador.pwfl.translation.parser;

import com.google.common.collect.Lists;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * This class is used as a temporary model to hold object from parsed XML file,
 * it represents 'translator' element.
 */
@XmlRootElement(name = "translator")
@XmlAccessorType(XmlAccessType.FIELD)
public class TranslatorNode {

    /**
     * The required flags describe a schema; unmarshalling without one does not enforce them.
     */
    @XmlAttribute(name = "name", required = true)
    private String name;
    /**
     * Starts empty, so a translator with no bundle children yields an empty list.
     */
    @XmlElement(name = "bundle", required = true, nillable = false)
    private List<TranslatorBundleNode> bundles = Lists.newArrayList();

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<TranslatorBundleNode> getBundles() {
        return bundles;
    }

    public void setBundles(List<TranslatorBundleNode> bundles) {
        this.bundles = bundles;
    }

}
