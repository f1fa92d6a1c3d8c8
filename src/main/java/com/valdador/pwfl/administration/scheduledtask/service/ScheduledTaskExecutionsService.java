/*
 * Declares deletion of scheduled task execution records, either by age cutoff or by owning task
 * id.
 */
package com.valdador.pwfl.administration.scheduledtask.service;

import java.time.LocalDateTime;

public interface ScheduledTaskExecutionsService {

    void deleteScheduleTaskExecutionsOlderThan(LocalDateTime date);
    void deleteScheduleTaskExecutions(long scheduledTaskId);
}
