package com.valdador.plugin.dashboard.gadget.xml.config;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;

/**
 * The properties of a gadget in its XML descriptor, with the optional class (a
 * GadgetPropertyValidator) that validates values the user sets.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class PropertiesSetXml {

	@XmlAttribute(name = "validator")
	private String validatorClass;

	@XmlElement(name = "property")
	private List<PropertyXml> properties = new ArrayList<>();

	public String getValidatorClass() {
		return validatorClass;
	}

	public List<PropertyXml> getProperties() {
		return properties;
	}

}
