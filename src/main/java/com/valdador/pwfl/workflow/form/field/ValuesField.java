/*
 * Holds the choices a field offers, read from the variable's VALUES extended attribute with one
 * value per line; subclasses present them as list, radio or check boxes.
 */
package com.valdador.pwfl.workflow.form.field;

import com.valdador.pwfl.workflow.form.FormField;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.enhydra.shark.xpdl.elements.ExtendedAttribute;
import org.enhydra.shark.xpdl.elements.ExtendedAttributes;

import lombok.Getter;

/**
 * Field choosing from the values the variable's VALUES attribute lists, one a line.
 */
@Getter
public abstract class ValuesField extends FormField {

	private List<String> values = new ArrayList<String>();

	@Override
	public void readSpecificAttributes(ExtendedAttributes attributes) {
		ExtendedAttribute attribute = attributes.getFirstExtendedAttributeForName("VALUES");
		// A missing, null or empty attribute keeps the current list, which starts empty.
		// Arrays.asList is fixed-size, so it is copied into an ArrayList that allows
		// getValues().addAll, as UserList.setDefinition does. Because String.split drops trailing
		// empty strings, "a\nb\n" gives [a, b].
		if (attribute != null && attribute.getVValue() != null && !attribute.getVValue().isEmpty()) {
			values = new ArrayList<String>(Arrays.asList(attribute.getVValue().split("\n")));
		}
	}
}
