/*
 * Maps one row of pm_processtypes, which pairs a process definition id with the name of that
 * definition's process index table. The mapping annotations are on the getters, so Hibernate reads
 * and writes the values through these accessors rather than directly through the fields.
 */
package com.talrarex.database;

import java.io.Serializable;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

/**
 * Tabela indeksow procesu danej definicji (wiersz pm_processtypes).
 */
@Entity
@Table(name = "pm_processtypes")
public class ProcessTypesTable implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * This field is the primary key, and no generator is declared for it, so it must be set
	 * through the setter before the entity is saved.
	 */
	private String sProcessTypeName;

	private String sProcessIndecesTable;

	/** id definicji procesu */
	@Id
	@Column(name = "sprocesstypename")
	public String getSProcessTypeName() {
		return sProcessTypeName;
	}

	public void setSProcessTypeName(String processTypeName) {
		this.sProcessTypeName = processTypeName;
	}

	/** nazwa tabeli indeksow procesu, np. pm_idx_{definicja} */
	@Column(name = "sprocessindecestable")
	public String getSProcessIndecesTable() {
		return sProcessIndecesTable;
	}

	public void setSProcessIndecesTable(String processIndecesTable) {
		this.sProcessIndecesTable = processIndecesTable;
	}
}
