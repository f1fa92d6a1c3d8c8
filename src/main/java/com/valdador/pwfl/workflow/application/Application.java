package com.valdador.pwfl.workflow.application;

import com.valdador.pwfl.component.ComponentDefinition;
import com.valdador.pwfl.component.Parameters;
import com.valdador.pwfl.workflow.activity.ActivityContextMap;
import com.valdador.pwfl.workflow.component.ContextVariables;
import com.valdador.pwfl.workflow.component.InvocableComponent;

import java.lang.reflect.Method;

/**
 * A registered application (automatic task): its definition and the execute method of the defining
 * class. The method takes its parameters by id; ApplicationContext, ActivityContextMap and
 * ContextVariables by type.
 */
public class Application extends InvocableComponent {

	public Application(ComponentDefinition definition, Method method, Object instance) {
		super(definition, method, instance);
	}

	@Override
	public void invoke(Parameters parameters, ActivityContextMap contextMap, ContextVariables contextVariables) {
		ApplicationContext context = ApplicationContext.isActive() ? ApplicationContext.current() : null;
		invokeMethod(parameters, context, contextMap, contextVariables);
	}
}
