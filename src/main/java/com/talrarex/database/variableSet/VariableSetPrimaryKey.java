/*
 * Composite key of a pm_variable_set row, made of process, activity and variable ids and embedded
 * in VariableSetTable. Column mappings sit on the getters, so Hibernate reads and writes the key
 * through its accessors. equals and hashCode both use all three fields, so equal keys hash alike
 * for session lookups and hash collections.
 */
package com.talrarex.database.variableSet;

import java.io.Serializable;
import java.util.Objects;

import jakarta.persistence.Column;
import jakarta.persistence.Embeddable;

/**
 * Klucz wartosci zmiennej zestawu (tabeli) zadania: proces, zadanie, zmienna.
 */
@Embeddable
public class VariableSetPrimaryKey implements Serializable {

	private static final long serialVersionUID = 1L;

	private String sProcessId;

	private String sActivityId;

	private String sVariableId;

	/**
	 * JPA needs this no-argument constructor to instantiate the key when loading rows.
	 */
	public VariableSetPrimaryKey() {
	}

	public VariableSetPrimaryKey(String processId, String activityId, String variableId) {
		this.sProcessId = processId;
		this.sActivityId = activityId;
		this.sVariableId = variableId;
	}

	@Column(name = "process_id")
	public String getSProcessId() {
		return sProcessId;
	}

	public void setSProcessId(String processId) {
		this.sProcessId = processId;
	}

	@Column(name = "activity_id")
	public String getSActivityId() {
		return sActivityId;
	}

	public void setSActivityId(String activityId) {
		this.sActivityId = activityId;
	}

	@Column(name = "variable_id")
	public String getSVariableId() {
		return sVariableId;
	}

	public void setSVariableId(String variableId) {
		this.sVariableId = variableId;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		// instanceof rejects null and accepts subclasses. Objects.equals lets a null field match
		// only another null field.
		if (!(o instanceof VariableSetPrimaryKey)) {
			return false;
		}
		VariableSetPrimaryKey other = (VariableSetPrimaryKey) o;
		return Objects.equals(sProcessId, other.sProcessId) && Objects.equals(sActivityId, other.sActivityId)
				&& Objects.equals(sVariableId, other.sVariableId);
	}

	@Override
	public int hashCode() {
		return Objects.hash(sProcessId, sActivityId, sVariableId);
	}
}
