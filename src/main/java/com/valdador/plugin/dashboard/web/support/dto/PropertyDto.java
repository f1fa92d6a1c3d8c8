/*
 * Copies a property's name, raw string value, type and editable flag into a plain object. create
 * reads each once, so later changes to the property do not show up.
 */
package com.valdador.plugin.dashboard.web.support.dto;

import com.valdador.plugin.dashboard.gadget.Property;

public class PropertyDto {

	private String name;
	private String value;
	private String type;
	private boolean editable;

	public static PropertyDto create(Property<?> property) {
		PropertyDto dto = new PropertyDto();
		dto.name = property.getName();
		dto.value = property.getRawValue();
		dto.type = property.getType();
		dto.editable = property.isEditable();
		return dto;
	}

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}

	public String getType() {
		return type;
	}

	public boolean isEditable() {
		return editable;
	}

}
