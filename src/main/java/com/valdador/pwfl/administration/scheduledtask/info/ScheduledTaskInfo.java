package com.valdador.pwfl.administration.scheduledtask.info;

import java.util.Date;

import lombok.Builder;
import lombok.Getter;

/**
 * A stored scheduled task as reported to callers: its target, schedule and state.
 */
@Getter
@Builder
public class ScheduledTaskInfo {

    private final Long id;
    private final String name;
    private final String description;
    private final Boolean isActive;
    private final Boolean isProcessing;
    private final Boolean saveHistory;
    private final String className;
    private final String methodName;
    private final Date firstRun;
    private final Date nextRun;
    private final Date lastRun;
    private final boolean runOnce;
    /** The period in milliseconds (months estimated); null without a period. */
    private final Long periodMiliseconds;
    private final ScheduledTaskCategoryInfo category;
}
