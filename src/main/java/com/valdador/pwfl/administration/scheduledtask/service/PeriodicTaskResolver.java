/*
 * Builds the runtime periodic task for a stored scheduled task row. It uses the component variant
 * when the row's class is a registered workflow component and the plain variant otherwise, then
 * reschedules it before returning it.
 */
package com.valdador.pwfl.administration.scheduledtask.service;

import com.talrarex.database.scheduledTasks.ScheduledTasksTable;
import com.talrarex.util.scheduledTasks.AbstractPeriodicTask;
import com.talrarex.util.scheduledTasks.AbstractTask;
import com.talrarex.util.scheduledTasks.ComponentPeriodicTask;
import com.talrarex.util.scheduledTasks.PeriodicTask;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class PeriodicTaskResolver {
    @Autowired
    private ScheduledTaskHelper scheduledTaskHelper;

    public AbstractPeriodicTask<? extends AbstractTask> getInstance(ScheduledTasksTable table) {
        AbstractPeriodicTask<? extends AbstractTask> periodicTask = null;
        // The id overload reloads the row and checks only its class name, so a row the DAO cannot
        // find counts as not a component.
        if (scheduledTaskHelper.isComponent(table.getId())) {
            periodicTask = new ComponentPeriodicTask(table);
        } else {
            periodicTask = new PeriodicTask(table);
        }
        periodicTask.reschedule(true);
        return periodicTask;
    }
}
