/*
 * Loads properties whose values convert through a ConversionHandler, and gives each subset that
 * same handler so prefixed views convert alike.
 */
package com.valdador.pwfl.config.support;

import org.apache.commons.configuration2.Configuration;
import org.apache.commons.configuration2.PropertiesConfiguration;
import org.apache.commons.configuration2.SubsetConfiguration;

/**
 * Properties configuration using {@link ConversionHandler}.
 */
public class ConversionPropertiesConfiguration extends PropertiesConfiguration {

	public ConversionPropertiesConfiguration() {
		setConversionHandler(new ConversionHandler());
	}

	@Override
	public Configuration subset(String prefix) {
		// With prefix "home", key "directory" reads "home.directory".
		SubsetConfiguration sub = new SubsetConfiguration(this, prefix, ".");
		// Otherwise the subset converts with its own default handler.
		sub.setConversionHandler(getConversionHandler());
		return sub;
	}

}
