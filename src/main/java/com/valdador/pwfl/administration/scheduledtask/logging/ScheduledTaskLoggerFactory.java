package com.valdador.pwfl.administration.scheduledtask.logging;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Loggers whose entries go to the log of the running scheduled task: the "ScheduledTask" logger,
 * which the per-run appender (TaskMDCBasedAppender) writes to the run's history file.
 */
public final class ScheduledTaskLoggerFactory {

    private static final String SCHEDULED_TASK_LOGGER = "ScheduledTask";

    private ScheduledTaskLoggerFactory() {
    }

    public static Logger getHistoryLogger() {
        return LoggerFactory.getLogger(SCHEDULED_TASK_LOGGER);
    }
}
