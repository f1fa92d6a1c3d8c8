/*
 * Runs a database statistics update as a scheduled task and writes every warning the database
 * reports to the task's log. The builder registers it with a fixed id and with translation keys
 * for its name and description.
 */
package com.valdador.pwfl.database.task;

import com.talrarex.database.dbspecific.NativeDatabase;
import com.valdador.pwfl.administration.scheduledtask.ScheduledTaskDefinitionBuilder;
import com.valdador.pwfl.administration.scheduledtask.ScheduledTaskResult;
import com.valdador.pwfl.administration.scheduledtask.annotation.ScheduledTask;
import com.valdador.pwfl.component.annotation.Define;
import com.valdador.pwfl.transaction.support.TransactionWrapper;

import java.sql.SQLWarning;

import org.apache.log4j.Logger;

@ScheduledTask
public class DatabaseMaintenanceScheduledTask {

    @Define
    public void definition(ScheduledTaskDefinitionBuilder builder) {
        builder.id("database-maintenance-scheduled-task")
                .name("database_maintenance_name")
                .description("database_maintenance_desc")
                .create();
    }

    public ScheduledTaskResult execute(Logger log) {
        TransactionWrapper.get().doInJdbcConnection(connection -> {
            SQLWarning sqlWarning = NativeDatabase.getImplementation().updateStatistics(connection);
            // Warnings form a linked chain, so each one is logged in turn until the chain ends
            // with null.
            while (sqlWarning != null) {
                log.warn(sqlWarning.getMessage());
                sqlWarning = sqlWarning.getNextWarning();
            }
        });
        // The task reports success once the update returns; an exception thrown inside the JDBC
        // callback is not caught here.
        return new ScheduledTaskResult(null, true);
    }
}
