package com.valdador.pwfl.administration.scheduledtask.info;

import java.util.Date;

import lombok.Builder;
import lombok.Getter;

/**
 * One run of a scheduled task as kept in its history; no finish date while it runs.
 */
@Getter
@Builder
public class ScheduledTaskHistoryInfo {

    private final Long id;
    private final Date startDate;
    private final Date finishDate;
    private final Boolean success;
    private final String result;
}
