/*
 * Holds one parameter of a scheduled task: its owning task, the type as a class name, the value as
 * a string, and its position. Lombok generates the accessors, Hibernate uses the no-argument
 * constructor, and addScheduledTaskParameter builds new rows with the four-argument constructor.
 */
package com.talrarex.database.scheduledTasks;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class ScheduledTasksParametersTable implements Comparable<ScheduledTasksParametersTable>{
	private Long id;
	private ScheduledTasksTable scheduled_task;
	private String parameter_type;
	private String parameter_value;
	private Integer parameter_position;
	
	public ScheduledTasksParametersTable() {
		super();
	}

	public ScheduledTasksParametersTable(ScheduledTasksTable scheduled_task,
            String parameter_type,
            String parameter_value,
            Integer parameter_position) {
		super();
		this.scheduled_task = scheduled_task;
		this.parameter_type = parameter_type;
		this.parameter_value = parameter_value;
		this.parameter_position = parameter_position;
	}

	/**
	 * Orders parameters by ascending position; for example, position 1 against position 3 gives
	 * -1. Both positions must be non-null because they are unboxed, and equal positions compare as
	 * 0 even when the parameters differ.
	 */
	@Override
	public int  compareTo  (ScheduledTasksParametersTable o) {
		if(this.parameter_position > o.getParameter_position()) {
			return 1;
		}else if(this.parameter_position < o.getParameter_position()) {
			return -1;
		}
		
		
		return 0;
	}
}
