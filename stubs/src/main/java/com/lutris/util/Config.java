// Stand-in for the workflow engine (Enhydra Shark / DODS): a small working replacement, not the engine itself.
package com.lutris.util;

import java.util.Properties;

/** A section of the engine's settings: keys are read under a common prefix. */
public class Config {

	private final Properties properties;
	private final String prefix;

	public Config(Properties properties, String prefix) {
		this.properties = properties;
		this.prefix = prefix == null || prefix.isEmpty() ? "" : (prefix.endsWith(".") ? prefix : prefix + ".");
	}

	public String getString(String key, String defaultValue) {
		return properties.getProperty(prefix + key, defaultValue);
	}

	public String getString(String key) throws KeywordValueException {
		String v = properties.getProperty(prefix + key);
		if (v == null) {
			throw new KeywordValueException("No value for " + prefix + key);
		}
		return v;
	}

	public int getInt(String key, int defaultValue) throws KeywordValueException {
		String v = properties.getProperty(prefix + key);
		if (v == null || v.trim().isEmpty()) {
			return defaultValue;
		}
		try {
			return Integer.parseInt(v.trim());
		} catch (NumberFormatException e) {
			throw new KeywordValueException("Not a number: " + prefix + key + "=" + v);
		}
	}

	public Config getSection(String name) {
		return new Config(properties, prefix + name);
	}
}
