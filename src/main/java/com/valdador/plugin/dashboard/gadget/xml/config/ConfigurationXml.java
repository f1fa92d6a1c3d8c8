package com.valdador.plugin.dashboard.gadget.xml.config;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * The configuration of a gadget in its XML descriptor: its properties and the script that builds
 * the configuration form (may hold #I18N#key# tokens).
 */
@XmlRootElement(name = "configuration")
@XmlAccessorType(XmlAccessType.FIELD)
public class ConfigurationXml {

	@XmlElement(name = "properties")
	private PropertiesSetXml propertiesSet;

	@XmlElement
	private String buildScript;

	/**
	 * Never null: without a properties element, an empty set.
	 */
	public PropertiesSetXml getPropertiesSet() {
		if (propertiesSet == null) {
			propertiesSet = new PropertiesSetXml();
		}
		return propertiesSet;
	}

	public String getBuildScript() {
		return buildScript;
	}

}
