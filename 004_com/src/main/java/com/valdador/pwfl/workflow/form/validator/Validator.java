package com.valdador.pwfl.workflow.form.validator;

import com.valdador.pwfl.component.ComponentDefinition;
import com.valdador.pwfl.component.Parameters;
import com.valdador.pwfl.workflow.activity.ActivityContextMap;
import com.valdador.pwfl.workflow.component.ContextVariables;
import com.valdador.pwfl.workflow.component.InvocableComponent;

import java.lang.reflect.Method;

/**
 * A registered form validator: its definition and the validate method of the defining class. The
 * method takes its parameters by id; the ValidationErrors and ValidationContext of the running
 * validation, ActivityContextMap and ContextVariables by type.
 */
public class Validator extends InvocableComponent {

	public Validator(ComponentDefinition definition, Method method, Object instance) {
		super(definition, method, instance);
	}

	@Override
	public void invoke(Parameters parameters, ActivityContextMap contextMap, ContextVariables contextVariables) {
		ValidationContext context = ValidationContext.isActive() ? ValidationContext.current() : null;
		invokeMethod(parameters, context != null ? context.getValidationErrors() : null, context, contextMap, contextVariables);
	}
}
