/*
 * Holds the variable sets of one process definition plus an index from each variable id to its
 * set, built once in the constructor. Ids added to a set afterwards are not in the index, so
 * getVariableSet and getAllVariables miss them.
 */
package com.valdador.pwfl.workflow.variableset;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import lombok.AccessLevel;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.Getter;

@Data
public final class VariableSets {

	private final String processDefId;

	private final Set<VariableSet> variableSets;

	/**
	 * Derived from variableSets, so it has no getter and is left out of equals and hashCode.
	 */
	@Getter(AccessLevel.NONE)
	@EqualsAndHashCode.Exclude
	private final Map<String, VariableSet> variableSetsPerVariable;

	public VariableSets(String processDefId, Set<VariableSet> variableSets) {
		this.processDefId = processDefId;
		this.variableSets = variableSets;
		this.variableSetsPerVariable = getVariableSetsPerVariable(variableSets);
	}

	/**
	 * If an id were in two sets, whichever set the unordered iteration visits last would win; the
	 * discoverer's merging keeps each id in a single set.
	 */
	private Map<String, VariableSet> getVariableSetsPerVariable(Set<VariableSet> variableSets) {
		Map<String, VariableSet> variableSetsPerVariable = new HashMap<>();
		variableSets
				.forEach(variableSet -> variableSet.getVariables().forEach(variable -> variableSetsPerVariable.put(variable, variableSet)));
		return variableSetsPerVariable;
	}

	/**
	 * Returns null for an id outside every set.
	 */
	public VariableSet getVariableSet(String variableId) {
		return variableSetsPerVariable.get(variableId);
	}

	/**
	 * A live key set view of the index, covering every id of every set.
	 */
	public Set<String> getAllVariables() {
		return variableSetsPerVariable.keySet();
	}

}
