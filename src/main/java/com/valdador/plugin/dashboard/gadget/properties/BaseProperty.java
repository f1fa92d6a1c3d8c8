/*
 * Base for typed gadget properties. It stores a value together with a name, a type and an editable
 * flag, and converts between the value and its raw string form through two hooks that each
 * subclass supplies. A null value reads back as a null raw string, and a blank raw string sets the
 * value to null, so the hooks never receive null or blank input.
 */
package com.valdador.plugin.dashboard.gadget.properties;

import com.valdador.plugin.dashboard.gadget.Property;

import org.springframework.util.Assert;
import org.springframework.util.StringUtils;

public abstract class BaseProperty<T> implements Property<T> {

	private T value;

	private String name;

	private String type;

	private boolean editable;

	/**
	 * Name and type must contain text and cannot be changed afterwards; the editable flag can
	 * still change through setEditable.
	 */
	public BaseProperty(String name, String type, boolean editable) {
		Assert.hasText(name, "Property name must not be empty");
		Assert.hasText(type, "Property type must not be empty");
		this.name = name;
		this.type = type;
		this.editable = editable;
	}

	protected abstract String convertToString(T object);

	protected abstract T convertFromString(String string);

	@Override
	public final String getRawValue() {
		if (value == null) {
			return null;
		} else {
			return convertToString(value);
		}
	}

	@Override
	public final void setRawValue(String value) {
		// A blank string, such as "  ", stores null, so getRawValue then returns null rather than
		// the blank text.
		if (!StringUtils.hasText(value)) {
			setValue(null);
		} else {
			setValue(convertFromString(value));
		}
	}
	
	@Override
	public void setEditable(boolean editable) {
		this.editable = editable;
	}

	@Override
	public final void setValue(T value) {
		this.value = value;
	}

	@Override
	public T getValue() {
		return value;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public String getType() {
		return type;
	}

	@Override
	public boolean isEditable() {
		return editable;
	}
	
	@Override
	public String toString() {
		// For example, a boolean property named visible holding true prints as
		// visible:boolean=true.
		return name + ":" + type + "=" + value;
	}

}
