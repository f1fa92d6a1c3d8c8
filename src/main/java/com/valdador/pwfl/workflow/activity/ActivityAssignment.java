/*
 * Maps one row of assignmentstable, which links an activity to the user it is assigned to and
 * keeps the process id next to it.
 */
package com.valdador.pwfl.workflow.activity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;

import lombok.Getter;
import lombok.Setter;

/**
 * Row of the engine's assignment table: one user to whom an activity is assigned.
 */
@Entity
@Table(name = "assignmentstable")
@Getter
@Setter
public class ActivityAssignment {

	@Id
	@Column(name = "objectid")
	private Long objectId;

	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "activity")
	private ActivityEntity activity;

	/**
	 * This field is read-only, because JPA never inserts or updates the activityid column from it,
	 * so setting it does not change the stored row.
	 */
	@Column(name = "activityid", insertable = false, updatable = false)
	private String activityId;

	@Column(name = "activityprocessid")
	private String processId;

	/**
	 * The resourceid column holds the assigned user's name.
	 */
	@Column(name = "resourceid")
	private String userName;
}
