/*
 * Collects validation errors for gadget properties by mapping each property name to a message. The
 * message comes from the plugin when one is given, or from MessageHelper otherwise. Success means
 * the map is empty; the free-form message is kept separately.
 */
package com.valdador.plugin.dashboard.gadget;

import com.valdador.plugin.framework.Plugin;
import com.valdador.pwfl.i18n.MessageHelper;

import java.util.HashMap;
import java.util.Map;

import org.springframework.util.Assert;
import org.springframework.util.StringUtils;

public class Errors {
	
	private Plugin plugin;
	
	private String message;
	
	/**
	 * getErrors returns this same map, not a copy, so callers share it. A second error for the
	 * same property name replaces the first.
	 */
	public final Map<String, String> errors;
	
	public Errors(Plugin plugin) {
		this.errors = new HashMap<>();
		this.plugin = plugin;
	}
	
	private void assertValidProperty(Property<?> property) {
		Assert.notNull(property, "Gadget property must not be null");
	}
	
	public void add(Property<?> property) {
		add(property, null);
	}
	
	public void add(Property<?> property, String messageCode) {
		add(property, messageCode, new Object[0]);
	}


	public void add(Property<?> property, String messageCode, Object ... args) {
		assertValidProperty(property);
		String message;
		// With no plugin, the message comes from MessageHelper's optional lookup.
		if(plugin != null) {
			message = plugin.getMessage(messageCode);
		} else {
			message = MessageHelper.getOptionalMessage(messageCode);
		}
		errors.put(property.getName(), message);
	}
	
	public Map<String, String> getErrors() {
		return errors;
	}
	
	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public boolean isSuccess() {
		// Only per-property errors count; a message set with setMessage does not affect this
		// result.
		return errors.size() == 0;
	}
	
	public void addIfEmpty(Property<?> property, String messageCode, Object ... args) {
		// Treats null, empty or whitespace-only raw values as missing; for example a raw value of
		// "  " adds the error.
		if(!StringUtils.hasText(property.getRawValue())) {
			add(property, messageCode, args);
		}
	}

}
