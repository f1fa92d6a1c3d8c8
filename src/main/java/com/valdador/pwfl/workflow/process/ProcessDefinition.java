/*
 * Maps one row of the processdefinitions table to a JPA entity with Lombok getters and setters.
 * The id declares no generation strategy, so it must be set before persisting.
 */
package com.valdador.pwfl.workflow.process;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import lombok.Getter;
import lombok.Setter;

/**
 * Row of the engine's process definition table.
 */
@Entity
@Table(name = "processdefinitions")
@Getter
@Setter
public class ProcessDefinition {

	@Id
	@Column(name = "objectid")
	private Long objectId;

	@Column(name = "name")
	private String name;

	@Column(name = "packageid")
	private String packageId;

	/**
	 * The value copied into a comment's process definition id when the comment arrives without
	 * definition ids.
	 */
	@Column(name = "processdefinitionid")
	private String processDefinitionId;

	@Column(name = "processdefinitionversion")
	private Long processDefinitionVersion;
}
