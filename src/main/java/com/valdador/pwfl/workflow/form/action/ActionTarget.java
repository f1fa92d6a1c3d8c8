package com.valdador.pwfl.workflow.form.action;

import lombok.Value;

/**
 * Where a declared action is put: the destination type and the id of the element (button, variable,
 * data table) it belongs to; the form has no id.
 */
@Value
public class ActionTarget {

	String id;
	ActionDestination.Type type;

	public static ActionTarget form() {
		return new ActionTarget(null, ActionDestination.Type.FORM);
	}
}
