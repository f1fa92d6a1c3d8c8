package com.valdador.pwfl.workflow.form.validator;

import com.valdador.pwfl.component.ComponentDefinition;
import com.valdador.pwfl.component.Parameters;
import com.valdador.pwfl.workflow.activity.ActivityContextMap;
import com.valdador.pwfl.workflow.component.ContextVariables;
import com.valdador.pwfl.workflow.component.InvocableComponent;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.Set;

/**
 * A registered form validator: its definition and the validate method of the defining class. The
 * method takes its parameters by id; the ValidationErrors and ValidationContext of the running
 * validation, ActivityContextMap and ContextVariables by type.
 */
public class Validator extends InvocableComponent {

	private final Set<ValidatorMessage> messageTypes;

	public Validator(ComponentDefinition definition, Method method, Object instance) {
		super(definition, method, instance);
		this.messageTypes = definition instanceof ValidatorDefinition
				? ((ValidatorDefinition) definition).getMessageTypes() : Collections.emptySet();
	}

	/**
	 * The kinds of message the process designer may configure for this validator.
	 */
	public Set<ValidatorMessage> getMessageTypes() {
		return messageTypes;
	}

	@Override
	public void invoke(Parameters parameters, ActivityContextMap contextMap, ContextVariables contextVariables) {
		ValidationContext context = ValidationContext.isActive() ? ValidationContext.current() : null;
		invokeMethod(parameters, context != null ? context.getValidationErrors() : null, context, contextMap, contextVariables);
	}
}
