/*
 * TimerTask that, on each run, deletes scheduled-task execution records older than one day before
 * the current local time; PERIOD_MS is one day in milliseconds (86,400,000), given as the repeat
 * interval.
 */
package com.valdador.pwfl.administration.scheduledtask.utils;

import com.valdador.pwfl.administration.scheduledtask.service.ScheduledTaskExecutionsService;
import com.valdador.pwfl.util.SpringContext;

import java.time.Duration;
import java.time.LocalDateTime;
import java.util.TimerTask;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class ScheduledTaskExecutionsCleanerTimer extends TimerTask {

    public static final Long PERIOD_MS = Duration.ofDays(1).toMillis();

    /**
     * Fetched from the Spring context when the task object is constructed, so the context must be
     * ready by then.
     */
    private final ScheduledTaskExecutionsService scheduledTaskExecutionsService =
            SpringContext.getBean(ScheduledTaskExecutionsService.class);

    @Override
    public void run() {
        log.info("Execute scheduled task executions cleaner timer");
        LocalDateTime now = LocalDateTime.now();
        scheduledTaskExecutionsService.deleteScheduleTaskExecutionsOlderThan(now.minusDays(1));
    }


}
