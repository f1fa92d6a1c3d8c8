package com.valdador.pwfl.workflow.component;

import com.valdador.pwfl.component.ComponentDefinition;
import com.valdador.pwfl.component.Parameters;
import com.valdador.pwfl.workflow.activity.ActivityContextMap;

/**
 * A registered form component (data chooser, validator, variable setter...) that is run for an
 * activity with its resolved parameters.
 */
public abstract class InvocableComponent extends ComponentDefinition {

	protected InvocableComponent(ComponentDefinition definition) {
		super(definition);
	}

	public abstract void invoke(Parameters parameters, ActivityContextMap contextMap, ContextVariables contextVariables);
}
