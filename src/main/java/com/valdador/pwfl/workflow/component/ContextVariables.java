package com.valdador.pwfl.workflow.component;

import com.valdador.pwfl.component.ComponentDefinition;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The context variables a component declares (by id) and their values during one evaluation of
 * it; parameters that name a context variable read its value from here when they are resolved.
 */
public class ContextVariables {

	private final Map<String, ContextVariable<?>> definitions = new LinkedHashMap<>();
	private final Map<String, Object> values = new HashMap<>();

	public ContextVariables(ComponentDefinition component) {
		for (ContextVariable<?> variable : component.getContextVariables()) {
			definitions.put(variable.getId(), variable);
		}
	}

	public boolean isContextVariable(String id) {
		return definitions.containsKey(id);
	}

	/** The declared context variable; IllegalArgumentException for an id the component does not declare. */
	@SuppressWarnings("unchecked")
	public <T> ContextVariable<T> getContextVariable(String id) {
		ContextVariable<?> variable = definitions.get(id);
		if (variable == null) {
			throw new IllegalArgumentException("No context variable " + id);
		}
		return (ContextVariable<T>) variable;
	}

	/** The current value of the context variable, null while none was set. */
	public Object get(String id) {
		return values.get(id);
	}

	/** Sets the current value of the context variable, read by the parameters that name it. */
	public void set(String id, Object value) {
		values.put(id, value);
	}
}
