package com.valdador.pwfl.workflow.form.field;

import lombok.Getter;
import lombok.Setter;

/**
 * Drop-down list of the listed values; EDIT in the subtype lets the user type a value of his own,
 * NO_FILTER turns the filtering of the list off.
 */
@Getter
@Setter
public class ListBox extends ValuesField {

	private boolean editable = false;
	private boolean filterable = true;
}
