package com.valdador.pwfl.workflow.form;

import org.enhydra.shark.xpdl.elements.ExtendedAttribute;
import org.enhydra.shark.xpdl.elements.ExtendedAttributes;

import lombok.Getter;
import lombok.Setter;

/**
 * Field of a form bound to a process variable. Its kind is the class; the flags come from the
 * variable's and the activity's extended attributes.
 */
@Getter
@Setter
public abstract class FormField {

	private String variableId;
	private String variableName;
	private String variableDescription;
	private boolean required;
	private boolean readOnly;
	private boolean hidden;

	/**
	 * Kind of the field, the class name (e.g. TextField, ListBox).
	 */
	public String getType() {
		return getClass().getSimpleName();
	}

	/**
	 * Reads what this kind of field takes from the extended attributes of its variable (e.g. the
	 * values of a list). Nothing for plain fields.
	 */
	public void readSpecificAttributes(ExtendedAttributes attributes) {
	}

	/**
	 * Reads what this kind of field takes from the activity's attribute that puts it on the form
	 * (the lines after the variable id). Nothing for plain fields.
	 */
	public void readSpecificAttribute(ExtendedAttribute attribute) {
	}
}
