/*
 * Mutable group of variable ids backed directly by the set passed to the constructor; Lombok's
 * equals and hashCode compare the ids.
 */
package com.valdador.pwfl.workflow.variableset;

import com.google.common.collect.Sets;

import java.util.Set;

import lombok.AllArgsConstructor;
import lombok.Data;

@Data
@AllArgsConstructor
public final class VariableSet {

	private final Set<String> variables;

	public void addVariable(String variableId) {
		variables.add(variableId);
	}

	public void addVariables(Set<String> variables) {
		this.variables.addAll(variables);
	}

	public boolean contains(String variableId) {
		return variables.contains(variableId);
	}

	/**
	 * True when at least one id is shared; an empty argument always gives false.
	 */
	public boolean containsAny(Set<String> variables) {
		return !Sets.intersection(this.variables, variables).isEmpty();
	}

}
