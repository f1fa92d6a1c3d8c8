/*
 * Property holding a Number. The raw string is parsed as a Double when it contains a dot and as a
 * Long otherwise, and the accessors convert the value to Long, Integer or Double, returning null
 * when no value is set.
 */
package com.valdador.plugin.dashboard.gadget.properties;

import com.valdador.plugin.dashboard.gadget.Property;

public class NumberProperty extends BaseProperty<Number> {

	public static final String TYPE = "number";

	public NumberProperty(String name) {
		super(name, TYPE, true);
	}

	public NumberProperty(String name, boolean editable) {
		super(name, TYPE, editable);
	}

	public NumberProperty(String name, Number value, boolean editable) {
		super(name, TYPE, editable);
		setValue(value);
	}

	@Override
	public Property<Number> copy() {
		// The constructor sets editable to true, so the original flag is restored after the value
		// is copied.
		NumberProperty copy = new NumberProperty(getName());
		copy.setValue(getValue());
		copy.setEditable(isEditable());
		return copy;
	}

	@Override
	protected String convertToString(Number object) {
		return object.toString();
	}

	@Override
	protected Number convertFromString(String string) {
		// For example, "3.5" gives Double 3.5 and "42" gives Long 42, while "1e3" has no dot, so
		// parseLong throws NumberFormatException.
		if (string.contains(".")) {
			return Double.parseDouble(string);
		} else {
			return Long.parseLong(string);
		}
	}

	public Long getValueAsLong() {
		Number value = getValue();
		if (value == null) {
			return null;
		}
		return value.longValue();
	}

	/**
	 * Narrows the stored value, so a Double 3.9 becomes 3 and a Long 3000000000 becomes
	 * -1294967296.
	 */
	public Integer getValueAsInteger() {
		Number value = getValue();
		if (value == null) {
			return null;
		}
		return value.intValue();
	}

	public Double getValueAsDouble() {
		Number value = getValue();
		if (value == null) {
			return null;
		}
		return value.doubleValue();
	}

}
