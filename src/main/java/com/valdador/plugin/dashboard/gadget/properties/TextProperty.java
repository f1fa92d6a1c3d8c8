/*
 * Property holding a String whose raw form is the value itself, so both conversion hooks return
 * their input unchanged.
 */
package com.valdador.plugin.dashboard.gadget.properties;

import com.valdador.plugin.dashboard.gadget.Property;

public class TextProperty extends BaseProperty<String> {

	public static final String TYPE = "text";

	public TextProperty(String name) {
		super(name, TYPE, true);
	}

	public TextProperty(String name, boolean editable) {
		super(name, TYPE, editable);
	}

	public TextProperty(String name, String value, boolean editable) {
		super(name, TYPE, editable);
		setValue(value);
	}

	@Override
	public Property<String> copy() {
		// The constructor makes the copy editable, so the original flag is set again afterwards.
		TextProperty property = new TextProperty(getName());
		property.setValue(getValue());
		property.setEditable(isEditable());
		return property;
	}

	@Override
	protected String convertToString(String object) {
		return object;
	}

	@Override
	protected String convertFromString(String string) {
		return string;
	}
}
