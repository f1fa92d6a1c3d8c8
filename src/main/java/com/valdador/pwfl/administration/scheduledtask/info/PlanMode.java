package com.valdador.pwfl.administration.scheduledtask.info;

/**
 * How a scheduled task is planned: run once at its first run date, again after every period, on a
 * day counted from the end of each month, or by a CRON expression.
 */
public enum PlanMode {
    RUN_ONCE,
    PERIODIC,
    AT_THE_END_OF_MONTH,
    CRON
}
