package com.talrarex.util.scheduledTasks;

import com.talrarex.database.scheduledTasks.ScheduledTasksTable;

public class ComponentPeriodicTask extends AbstractPeriodicTask<ComponentTask> {

    /**
     * Builds the schedule from a DB row; next_run wins over first_run when present.
     */
    public ComponentPeriodicTask(ScheduledTasksTable task) {
        super(new ComponentTask(task.getId(), task.getMaxWorkingMinutes()));
        planMode = task.getPlanMode();
        // first_run is assumed to be set when next_run is null; otherwise this throws
        // NullPointerException.
        time = (task.getNext_run()==null) ? task.getFirst_run().getTime() : task.getNext_run().getTime();
        period = task.getPeriodValue();
        periodUnit = task.getPeriodUnit();
        startingHour = task.getStartingHour();
        endingHour = task.getEndingHour();
        daysFromMonthEnd = task.getDaysFromMonthEnd();
        targetHour = task.getTargetHour();
        targetMinute = task.getTargetMinute();
        cronExpression = task.getCronExpression();
    }

    @Override
    public Long getId() {
        return task.getId();
    }

    @Override
    public String toString() {
        return String.format("Component periodic task id: %s", getId());
    }
}
