package com.valdador.pwfl.workflow.form.variablesetter;

import com.valdador.pwfl.component.ComponentDefinition;
import com.valdador.pwfl.component.Parameters;
import com.valdador.pwfl.workflow.AcceptanceContext;
import com.valdador.pwfl.workflow.activity.ActivityContextMap;
import com.valdador.pwfl.workflow.component.ContextVariables;
import com.valdador.pwfl.workflow.component.InvocableComponent;

import java.lang.reflect.Method;

/**
 * A registered variable setter: its definition and the set method of the defining class, run when
 * an activity is accepted. The method takes its parameters (the variables it sets among them) by id;
 * AcceptanceContext, ActivityContextMap and ContextVariables by type.
 */
public class VariableSetter extends InvocableComponent {

	public VariableSetter(ComponentDefinition definition, Method method, Object instance) {
		super(definition, method, instance);
	}

	@Override
	public void invoke(Parameters parameters, ActivityContextMap contextMap, ContextVariables contextVariables) {
		AcceptanceContext context = AcceptanceContext.isActive() ? AcceptanceContext.current() : null;
		invokeMethod(parameters, context, contextMap, contextVariables);
	}
}
