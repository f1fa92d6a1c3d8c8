package com.valdador.pwfl.workflow.activity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import lombok.Getter;
import lombok.Setter;

/**
 * Row of the engine's activity state table: the state number (oid) and the state text
 * ("open.running", ...).
 */
@Entity
@Table(name = "activitystates")
@Getter
@Setter
public class ActivityStateEntity {

	@Id
	@Column(name = "objectid")
	private Long objectId;

	@Column(name = "keyvalue")
	private String keyValue;

	@Column(name = "name")
	private String name;
}
