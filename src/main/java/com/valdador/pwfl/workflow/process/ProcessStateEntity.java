package com.valdador.pwfl.workflow.process;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import lombok.Getter;
import lombok.Setter;

/**
 * Row of the engine's process state table: the state number (oid) and the state text
 * ("open.running", ...).
 */
@Entity
@Table(name = "processstates")
@Getter
@Setter
public class ProcessStateEntity {

	@Id
	@Column(name = "objectid")
	private Long objectId;

	@Column(name = "keyvalue")
	private String keyValue;

	@Column(name = "name")
	private String name;
}
