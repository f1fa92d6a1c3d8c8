/*
 * Reads a gadget XML document into fields using JAXB field access, so each annotated private field
 * binds to the element of the same name and the getters only read those fields back. The
 * configuration element uses @XmlElementRef, so its element name comes from ConfigurationXml's own
 * root-element mapping.
 */
package com.valdador.plugin.dashboard.gadget.xml;

import com.valdador.plugin.dashboard.gadget.xml.config.ConfigurationXml;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementRef;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "gadget")
@XmlAccessorType(XmlAccessType.FIELD)
public class GadgetXml {
	
	@XmlElement
	private String name;

	@XmlElement
	private String description;

	@XmlElement
	private String url;

	@XmlElement
	private String thumbnail;

	@XmlElement
	private String thumbnailIcon;

	/**
	 * When the borderHidden element is missing, the primitive stays false.
	 */
	@XmlElement
	private boolean borderHidden;

	@XmlElement
	private Integer defaultWidth;

	@XmlElementRef
	private ConfigurationXml configuration;

	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}

	public String getThumbnail() {
		return thumbnail;
	}

	public String getThumbnailIcon() {
		return thumbnailIcon;
	}

	public String getUrl() {
		return url;
	}

	public boolean isBorderHidden() {
		return borderHidden;
	}

	public Integer getDefaultWidth() {
		return defaultWidth;
	}

	public ConfigurationXml getConfiguration() {
		// When the element was absent, a new empty ConfigurationXml is returned but not stored, so
		// each call gives a fresh object and callers never get null.
		if (configuration == null) {
			return new ConfigurationXml();
		}
		return configuration;
	}

}
