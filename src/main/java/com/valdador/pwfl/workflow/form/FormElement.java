package com.valdador.pwfl.workflow.form;

import lombok.Getter;

/**
 * One place of a form: either a single field or a grid (variable set), with its position among the
 * form's elements.
 */
@Getter
public class FormElement {

	private final FormField field;
	private final FormGrid grid;
	private final int position;

	public FormElement(FormField field, int position) {
		this.field = field;
		this.grid = null;
		this.position = position;
	}

	public FormElement(FormGrid grid, int position) {
		this.field = null;
		this.grid = grid;
		this.position = position;
	}
}
