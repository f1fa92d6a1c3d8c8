package com.valdador.plugin.dashboard.gadget.xml.config;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;

/**
 * A gadget property in the gadget XML descriptor: &lt;property name="..." type="text|number|boolean"
 * value="..."/&gt;; a missing type means text.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class PropertyXml {

	@XmlAttribute
	private String name;

	@XmlAttribute
	private String type;

	@XmlAttribute
	private String value;

	public String getName() {
		return name;
	}

	public String getType() {
		return type;
	}

	public String getValue() {
		return value;
	}

}
