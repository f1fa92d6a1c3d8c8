package com.valdador.pwfl.workflow.form.eventaction;

import com.valdador.pwfl.workflow.component.declaration.ComponentDeclaration;
import com.valdador.pwfl.workflow.component.declaration.ConditionDeclaration;
import com.valdador.pwfl.workflow.component.declaration.ParameterDeclaration;

import java.util.Map;

/**
 * Declaration of the event action one event handler runs: the registered action id, its condition
 * and parameter values.
 */
public class EventAction extends ComponentDeclaration {

	public EventAction(String id, ConditionDeclaration condition, boolean inactive,
					   Map<String, ParameterDeclaration> parameters) {
		super(id, condition, inactive);
		setParameters(parameters);
	}
}
