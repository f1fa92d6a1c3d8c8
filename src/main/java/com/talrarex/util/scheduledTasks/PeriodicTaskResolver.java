/*
 * Picks the periodic-task wrapper for a scheduled task: a ComponentPeriodicTask when
 * ScheduledTasksUtils.isComponent accepts the id, otherwise a PeriodicTask.
 */
package com.talrarex.util.scheduledTasks;

import com.talrarex.database.scheduledTasks.ScheduledTasksTable;

public class PeriodicTaskResolver {

	public static AbstractPeriodicTask<? extends AbstractTask> getInstance(Long id, long time, long period) {
		if ( ScheduledTasksUtils.isComponent(id) ) {
			return new ComponentPeriodicTask(id, time, period);
		} else {
			return new PeriodicTask(id, time, period);
		}
	}
	
	/**
	 * Same choice as the id-based overload, but the id comes from the table row and the row itself
	 * builds the task.
	 */
	public static AbstractPeriodicTask<? extends AbstractTask> getInstance(ScheduledTasksTable table) {
		if ( ScheduledTasksUtils.isComponent(table.getId()) ) {
			return new ComponentPeriodicTask(table);
		} else {
			return new PeriodicTask(table);
		}
	}
	
}
