package com.valdador.pwfl.administration.scheduledtask.info;

/**
 * How a scheduled task is planned: run once at its first run date, or again after every period.
 */
public enum PlanMode {
    RUN_ONCE,
    PERIODIC
}
