/*
 * Links a process definition, held only as its id string, to one archive document class through a
 * many-to-one join on the docclass column. The database identity column generates the id on
 * insert.
 */
package com.valdador.pwfl.workflow.process;

import com.valdador.pwfl.archive.DocumentClass;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;

import lombok.Getter;
import lombok.Setter;

/**
 * A document class attached to a process definition.
 */
@Entity
@Table(name = "pm_process_docclass")
@Getter
@Setter
public class ProcessDocumentClass {

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	@Column(name = "id")
	private Long id;

	/**
	 * A plain string rather than a relation, so no join to the definition table is mapped here.
	 */
	@Column(name = "processdefid")
	private String processDefId;

	@ManyToOne
	@JoinColumn(name = "docclass")
	private DocumentClass docclass;
}
