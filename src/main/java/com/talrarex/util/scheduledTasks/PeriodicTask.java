/*
 * Schedules a Task on a recurring plan, built either from a task id, start time and millisecond
 * period, or from a stored ScheduledTasksTable row with its full plan settings.
 */
package com.talrarex.util.scheduledTasks;

import com.talrarex.database.scheduledTasks.PeriodUnit;
import com.talrarex.database.scheduledTasks.ScheduledTasksTable;
import com.valdador.pwfl.administration.scheduledtask.info.PlanMode;

import java.util.concurrent.TimeUnit;

public class PeriodicTask extends AbstractPeriodicTask<Task>{

	/**
	 * A periodic task first run at time (epoch millis), then every period milliseconds (counted in
	 * whole minutes).
	 */
	public PeriodicTask(Long id, long time, long period) {
		super(new Task(id, null));
		this.planMode = PlanMode.PERIODIC;
		this.time = time;
		// The conversion truncates: a period of 90,000 ms becomes 1 minute, and anything under
		// 60,000 ms becomes 0.
		this.period = TimeUnit.MILLISECONDS.toMinutes(period);
		this.periodUnit = PeriodUnit.MINUTES;
	}

	public PeriodicTask(ScheduledTasksTable task) {
		super(new Task(task.getId(), task.getMaxWorkingMinutes()));
		this.planMode = task.getPlanMode();
		// A stored next run takes precedence, and the first run is used only before the task has
		// ever been rescheduled.
		this.time = (task.getNext_run()==null) ? task.getFirst_run().getTime() : task.getNext_run().getTime();
		this.period = task.getPeriodValue();
		this.periodUnit = task.getPeriodUnit();
		this.startingHour = task.getStartingHour();
		this.endingHour = task.getEndingHour();
		this.daysFromMonthEnd = task.getDaysFromMonthEnd();
		this.targetHour = task.getTargetHour();
		this.targetMinute = task.getTargetMinute();
		this.cronExpression = task.getCronExpression();
	}

    @Override
	public Long getId() {
		return task.getId();
	}

	@Override
	public String toString() {
		return String.format("Periodic task id: %s", getId());
	}
}
