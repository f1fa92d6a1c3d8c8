/*
 * Hibernate entity recording one run of a scheduled task in pm_scheduled_tasks_history: the task
 * through task_id, start and finish timestamps, a success flag, and a text result or error stack.
 * The task is fetched lazily, so reading it needs an open session. success is a primitive boolean,
 * so an entry saved without setting it records false.
 */
package com.talrarex.database.scheduledTasks;

import java.io.Serializable;
import java.util.Date;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.Lob;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.SequenceGenerator;
import jakarta.persistence.Table;
import jakarta.persistence.Temporal;
import jakarta.persistence.TemporalType;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Wpis historii jednego wykonania zadania zaplanowanego.
 */
@Entity
@Table(name = "pm_scheduled_tasks_history")
@Getter
@Setter
@NoArgsConstructor
@SequenceGenerator(name = "pm_scheduled_tasks_history_id_seq", sequenceName = "pm_scheduled_tasks_history_id_seq")
public class ScheduledTaskHistory implements Serializable {

	private static final long serialVersionUID = 1L;

	@Id
	@GeneratedValue(strategy = GenerationType.AUTO, generator = "pm_scheduled_tasks_history_id_seq")
	private Long id;

	/** wykonane zadanie */
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "task_id")
	private ScheduledTasksTable task;

	/**
	 * TIMESTAMP keeps the time of day on both dates, so run duration is finishDate minus
	 * startDate, e.g. 10:00:00 to 10:00:05 is five seconds.
	 */
	@Temporal(TemporalType.TIMESTAMP)
	@Column(name = "start_date")
	private Date startDate;

	@Temporal(TemporalType.TIMESTAMP)
	@Column(name = "finish_date")
	private Date finishDate;

	/** czy wykonanie zakonczylo sie sukcesem */
	@Column(name = "success")
	private boolean success;

	/** wynik zadania lub stos wywolan bledu */
	@Lob
	@org.hibernate.annotations.Type(type = "org.hibernate.type.TextType")
	@Column(name = "result")
	private String result;
}
