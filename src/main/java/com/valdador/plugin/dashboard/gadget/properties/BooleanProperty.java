/*
 * Property holding a Boolean whose raw form is "true" or "false", converted with Boolean.toString
 * and Boolean.valueOf.
 */
package com.valdador.plugin.dashboard.gadget.properties;

import com.valdador.plugin.dashboard.gadget.Property;

public class BooleanProperty extends BaseProperty<Boolean> {

	public static final String TYPE = "boolean";
	
	public BooleanProperty(String name) {
		super(name, TYPE, true);
	}

	public BooleanProperty(String name, boolean editable) {
		super(name, TYPE, editable);
	}
	
	public BooleanProperty(String name, Boolean value, boolean editable) {
		super(name, TYPE, editable);
		setValue(value);
	}

	@Override
	public Property<Boolean> copy() {
		// The one-argument constructor sets editable to true, so the flag is copied over
		// afterwards to keep the original's editability.
		BooleanProperty property = new BooleanProperty(getName());
		property.setValue(getValue());
		property.setEditable(isEditable());
		return property;
	}

	@Override
	protected String convertToString(Boolean object) {
		return object.toString();
	}

	@Override
	protected Boolean convertFromString(String string) {
		// Boolean.valueOf accepts "true" in any letter case, and any other text, such as "yes",
		// becomes false.
		return Boolean.valueOf(string);
	}
}
