package com.valdador.pwfl.workflow.deadline;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import lombok.Getter;
import lombok.Setter;

/**
 * Row of the engine's deadline table: a time limit set on an activity of a process and the
 * exception raised when it passes.
 */
@Entity
@Table(name = "deadlines")
@Getter
@Setter
public class Deadline {

	@Id
	@Column(name = "objectid")
	private Long objectId;

	/** Object id of the process. */
	@Column(name = "process")
	private Long processId;

	/** Object id of the activity. */
	@Column(name = "activity")
	private Long activityId;

	@Column(name = "timelimit")
	private Long timeLimit;

	@Column(name = "exceptionname")
	private String exceptionName;

	@Column(name = "issynchronous")
	private Boolean synchronous;

	@Column(name = "isexecuted")
	private Boolean executed;
}
