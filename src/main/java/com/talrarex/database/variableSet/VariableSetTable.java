/*
 * Hibernate entity holding one value in pm_variable_set, identified by the embedded process,
 * activity and variable ids. The annotations on the getters select property access for this
 * entity.
 */
package com.talrarex.database.variableSet;

import java.io.Serializable;

import jakarta.persistence.Column;
import jakarta.persistence.EmbeddedId;
import jakarta.persistence.Entity;
import jakarta.persistence.Lob;
import jakarta.persistence.Table;

import org.hibernate.annotations.Type;

/**
 * Wartosc zmiennej zestawu (tabeli) zadania.
 */
@Entity
@Table(name = "pm_variable_set")
public class VariableSetTable implements Serializable {

	private static final long serialVersionUID = 1L;

	private VariableSetPrimaryKey primaryKey;

	private String sVariableValue;

	public VariableSetTable() {
	}

	public VariableSetTable(VariableSetPrimaryKey primaryKey, String variableValue) {
		this.primaryKey = primaryKey;
		this.sVariableValue = variableValue;
	}

	/**
	 * Because the id annotation is on a getter, any further mappings added to this entity belong
	 * on getters too.
	 */
	@EmbeddedId
	public VariableSetPrimaryKey getPrimaryKey() {
		return primaryKey;
	}

	public void setPrimaryKey(VariableSetPrimaryKey primaryKey) {
		this.primaryKey = primaryKey;
	}

	/**
	 * TextType maps the value to a text column, so its length is not limited the way a plain
	 * varchar column would be.
	 */
	@Lob
	@Type(type = "org.hibernate.type.TextType")
	@Column(name = "variable_value")
	public String getSVariableValue() {
		return sVariableValue;
	}

	public void setSVariableValue(String variableValue) {
		this.sVariableValue = variableValue;
	}
}
