/*
 * Hibernate entity for a named category of scheduled tasks in pm_scheduled_tasks_cat, with ids
 * from the pm_scheduledtaskscat_id_seq sequence. The task list is the inverse side of
 * ScheduledTasksTable.category (mappedBy). Adding a task only to this list therefore writes
 * nothing; the task's own category must be set.
 */
package com.talrarex.database.scheduledTasks;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.OneToMany;
import jakarta.persistence.SequenceGenerator;
import jakarta.persistence.Table;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Kategoria zadan zaplanowanych.
 */
@Entity
@Table(name = "pm_scheduled_tasks_cat")
@Getter
@Setter
@NoArgsConstructor
@SequenceGenerator(name = "pm_scheduledtaskscat_id_seq", sequenceName = "pm_scheduledtaskscat_id_seq")
public class ScheduledTaskCategory implements Serializable {

	private static final long serialVersionUID = 1L;

	@Id
	@GeneratedValue(strategy = GenerationType.AUTO, generator = "pm_scheduledtaskscat_id_seq")
	private Long id;

	/**
	 * The column is declared unique, so a second category with the same name fails when the schema
	 * carries this constraint.
	 */
	@Column(name = "name", unique = true)
	private String name;

	/**
	 * Zadania nalezace do kategorii
	 */
	@OneToMany(mappedBy = "category")
	private List<ScheduledTasksTable> tasks = new ArrayList<ScheduledTasksTable>();

	/**
	 * Leaves the id null so the sequence assigns one on save, and the task list starts empty.
	 */
	public ScheduledTaskCategory(String name) {
		this.name = name;
	}
}
