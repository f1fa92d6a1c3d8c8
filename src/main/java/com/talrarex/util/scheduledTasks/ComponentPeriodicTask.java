/*
 * Binds a ComponentTask to the periodic scheduling fields, built either from explicit values or
 * from a row of the scheduled tasks table.
 */
package com.talrarex.util.scheduledTasks;

import com.talrarex.database.scheduledTasks.PeriodUnit;
import com.talrarex.database.scheduledTasks.ScheduledTasksTable;
import com.valdador.pwfl.administration.scheduledtask.info.PlanMode;

import java.util.concurrent.TimeUnit;

public class ComponentPeriodicTask extends AbstractPeriodicTask<ComponentTask> {

    /**
     * A periodic component task first run at time (epoch millis), then every period milliseconds
     * (counted in whole minutes).
     */
    public ComponentPeriodicTask(Long id, long time, long period) {
        // The second ComponentTask argument is left null here, where the row constructor passes
        // the row's maximum working minutes.
        super(new ComponentTask(id, null));
        planMode = PlanMode.PERIODIC;
        this.time = time;
        // The millisecond period is truncated to whole minutes: 90,000 ms becomes 1, and anything
        // under 60,000 becomes 0.
        this.period = TimeUnit.MILLISECONDS.toMinutes(period);
        periodUnit = PeriodUnit.MINUTES;
    }

    public ComponentPeriodicTask(ScheduledTasksTable task) {
        super(new ComponentTask(task.getId(), task.getMaxWorkingMinutes()));
        planMode = task.getPlanMode();
        // A stored next run takes precedence; first_run is used only when next_run is null.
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
