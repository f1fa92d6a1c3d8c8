/*
 * Turns a parsed GadgetXml and a key into a SystemGadgetDefinition. Plain fields are copied
 * across. Name and description are wrapped in LocalizedMessage with the injected MessageSource, so
 * they are resolved when read. Properties are built one by one by GadgetPropertyFactory and
 * wrapped through PropertiesUtils. An optional validator class named in the XML is loaded by name
 * and checked before it is attached.
 */
package com.valdador.pwfl.dashboard.internal.gadget;

import com.valdador.plugin.dashboard.gadget.GadgetPropertyFactory;
import com.valdador.plugin.dashboard.gadget.GadgetPropertyValidator;
import com.valdador.plugin.dashboard.gadget.Property;
import com.valdador.plugin.dashboard.gadget.xml.GadgetXml;
import com.valdador.plugin.dashboard.gadget.xml.config.PropertyXml;
import com.valdador.plugin.framework.support.LocalizedMessage;
import com.valdador.pwfl.dashboard.util.PropertiesUtils;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.MessageSource;
import org.springframework.stereotype.Component;
import org.springframework.util.Assert;
import org.springframework.util.StringUtils;

@Component
public class SystemGadgetDefinitionFactory {

	@Autowired
	private MessageSource messageSource;

	@Autowired
	private GadgetPropertyFactory propertyFactory;

	public SystemGadgetDefinition create(String key, GadgetXml gadgetXml) {
		Assert.notNull(key, "[Assertion failed] - this argument is required; it must not be null");
		Assert.notNull(gadgetXml, "[Assertion failed] - this argument is required; it must not be null");

		SystemGadgetDefinition definition = new SystemGadgetDefinition();
		definition.setKey(key);
		definition.setName(new LocalizedMessage(messageSource, gadgetXml.getName()));
		definition.setDescription(new LocalizedMessage(messageSource, gadgetXml.getDescription()));
		// The lambda reads the XML each time the link is asked for and adds a leading slash when
		// one is missing, so "gadget/intro.html" becomes "/gadget/intro.html" and
		// "/gadget/intro.html" stays as it is.
		definition.setUrl(() -> gadgetXml.getUrl().startsWith("/") ? gadgetXml.getUrl() : "/" + gadgetXml.getUrl());
		// When the XML has no thumbnail, the definition's thumbnail stays null rather than being a
		// link to null.
		if (gadgetXml.getThumbnail() != null) {
			definition.setThumbnail(() -> gadgetXml.getThumbnail());
		}
		definition.setThumbnailIcon(gadgetXml.getThumbnailIcon());
		definition.setBorderHidden(gadgetXml.isBorderHidden());
		definition.setDefaultWidth(gadgetXml.getDefaultWidth());
		definition.setProperties(parseProperties(gadgetXml));
		// The XML must have a configuration and, below, a properties set; without them this method
		// fails with a NullPointerException.
		definition.setConfigurationScript(gadgetXml.getConfiguration().getBuildScript());

		String validatorClass = gadgetXml.getConfiguration().getPropertiesSet().getValidatorClass();
		// A missing or blank class name means no validator, and getPropertiesValidator then
		// returns null.
		if (StringUtils.hasText(validatorClass)) {
            try {
                // Uses this class's own class loader. A name it cannot load becomes an
                // IllegalArgumentException, and a class that is not a GadgetPropertyValidator
                // becomes an IllegalStateException, so either fault stops the definition from
                // being built.
                Class<?> clazz = getClass().getClassLoader().loadClass(validatorClass);
                if (!(GadgetPropertyValidator.class.isAssignableFrom(clazz))) {
                    throw new IllegalStateException(
                            "Properties validator class [" + clazz + "] is not superclass of [" + GadgetPropertyValidator.class + "]");
                }
                // The unchecked cast is covered by the isAssignableFrom check above.
                definition.setValidator((Class<GadgetPropertyValidator>) clazz);
            } catch (ClassNotFoundException e) {
                throw new IllegalArgumentException("Properties validator class [" + validatorClass + "] not found");
            }
		}
		return definition;
	}

	@SuppressWarnings("rawtypes")
	private List<Property<?>> parseProperties(GadgetXml gadgetXml) {
		List<Property<?>> properties = new ArrayList<>();
		List<PropertyXml> parsedProperties = gadgetXml.getConfiguration().getPropertiesSet().getProperties();
		for (PropertyXml property : parsedProperties) {
			Property prop = propertyFactory.createProperty(property);
			properties.add(PropertiesUtils.unmodifiableProperty(prop));
		}
		return properties;
	}
}
