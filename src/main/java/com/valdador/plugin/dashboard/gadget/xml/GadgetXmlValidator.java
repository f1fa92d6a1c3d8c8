/*
 * Checks a parsed gadget descriptor under Spring's Validator contract and records each problem as
 * a global error with a message code, not as a field error.
 */
package com.valdador.plugin.dashboard.gadget.xml;

import com.valdador.plugin.dashboard.gadget.xml.config.PropertyXml;

import java.util.HashSet;
import java.util.Set;

import org.springframework.util.StringUtils;
import org.springframework.validation.Errors;
import org.springframework.validation.Validator;

/**
 * Checks a gadget XML descriptor: name and url are required, each property needs a name that no
 * other property of the gadget has.
 */
public class GadgetXmlValidator implements Validator {

	@Override
	public boolean supports(Class<?> clazz) {
		return GadgetXml.class.isAssignableFrom(clazz);
	}

	@Override
	public void validate(Object target, Errors errors) {
		GadgetXml gadget = (GadgetXml) target;
		if (!StringUtils.hasText(gadget.getName())) {
			errors.reject("gadget.name.required", "Gadget name is required");
		}
		if (!StringUtils.hasText(gadget.getUrl())) {
			errors.reject("gadget.url.required", "Gadget url is required");
		}
		// Names seen so far; add returns false for a repeat, so for properties x, y, x only the
		// second x is reported.
		Set<String> names = new HashSet<>();
		// getPropertiesSet makes an empty set when the descriptor has no properties element, so
		// such a gadget gets no property errors.
		for (PropertyXml property : gadget.getConfiguration().getPropertiesSet().getProperties()) {
			// A blank name is reported but not recorded, so each unnamed property gives its own
			// error.
			if (!StringUtils.hasText(property.getName())) {
				errors.reject("gadget.property.name.required", "Gadget property name is required");
			} else if (!names.add(property.getName())) {
				errors.reject("gadget.property.name.duplicated", new Object[] { property.getName() },
						"Gadget property " + property.getName() + " is defined more than once");
			}
		}
	}

}
