/*
 * Holds a data chooser's settings: mappings by id, an auto-mapping config, and whether it reads
 * from a variable set and at which row. Two overloaded helpers walk the inherited parameters and
 * descend into function arguments, all adding to one shared ordered set so repeated ids collapse.
 */
package com.valdador.pwfl.workflow.form.datachooser.declaration;

import com.google.common.collect.Maps;
import com.valdador.pwfl.core.type.Types;
import com.valdador.pwfl.workflow.component.declaration.ComponentDeclaration;
import com.valdador.pwfl.workflow.component.declaration.FunctionDeclaration;
import com.valdador.pwfl.workflow.component.declaration.ParameterDeclaration;
import com.valdador.pwfl.workflow.component.declaration.ParameterValue;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DataChooserDeclaration extends ComponentDeclaration {

	private Map<String, MappingDeclaration> mappings;
	private AutoMappingConfig autoMapping;
	private boolean fromVariableSet;
	/**
	 * Set only by fromVariableSet, so it stays null until that is called.
	 */
	private Integer rowNumber;

	public DataChooserDeclaration(String id) {
		super(id);
		// A linked map keeps mappings in declaration order until setMappings replaces it.
		this.mappings = Maps.newLinkedHashMap();
		this.fromVariableSet = false;
	}

	/**
	 * Stores the given map itself, so later changes the caller makes to it show through here.
	 */
	public void setMappings(Map<String, MappingDeclaration> mappings) {
		this.mappings = mappings;
	}

	public Map<String, MappingDeclaration> getMappings() {
		return mappings;
	}

	public MappingDeclaration getMapping(String mappingId) {
		return mappings.get(mappingId);
	}

	public void setAutoMapping(AutoMappingConfig autoMapping) {
		this.autoMapping = autoMapping;
	}

	public AutoMappingConfig getAutoMapping() {
		return autoMapping;
	}

	public boolean isFromVariableSet() {
		return fromVariableSet;
	}

	/**
	 * Once called, the flag stays true because nothing resets it. rowNumber may be null.
	 */
	public void fromVariableSet(Integer rowNumber) {
		this.fromVariableSet = true;
		this.rowNumber = rowNumber;
	}

	public Integer getRowNumber() {
		return rowNumber;
	}

	/**
	 * Ids of the variables the parameters read, also inside function arguments; each once, in
	 * declaration order.
	 */
	public List<String> collectVariablesUsedInParameters() {
		// Keeps first-seen order without duplicates: a parameter reading x followed by one calling
		// f(y, x) yields [x, y].
		Set<String> variables = new LinkedHashSet<>();
		collectVariables(getParameters().values(), variables);
		return new ArrayList<>(variables);
	}

	private void collectVariables(Collection<ParameterDeclaration> parameters, Set<String> variables) {
		for (ParameterDeclaration parameter : parameters) {
			if (parameter == null) {
				continue;
			}
			// Array parameters hold a list, and each element is handled like a single value.
			if (parameter.isArray()) {
				List<ParameterValue> values = parameter.getValue();
				values.forEach(value -> collectVariables(value, variables));
			} else {
				ParameterValue value = parameter.getValue();
				collectVariables(value, variables);
			}
		}
	}

	private void collectVariables(ParameterValue value, Set<String> variables) {
		// An absent value or empty payload adds nothing.
		if (value == null || value.getValue() == null) {
			return;
		}
		if (value.getType() == Types.VARIABLE) {
			// The payload's string form is taken as the variable id.
			variables.add(value.getValue().toString());
		} else if (value.getType() == Types.FUNCTION) {
			// Recursing through the function's own parameters reaches variables at any depth of
			// nested calls.
			collectVariables(((FunctionDeclaration) value.getValue()).getParameters(), variables);
		}
	}

}
