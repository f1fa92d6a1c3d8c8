package com.valdador.pwfl.administration.scheduledtask.service;

import com.valdador.pwfl.administration.scheduledtask.domain.ScheduledTaskComponentEntity;

/**
 * The Interface ScheduledTaskComponentService.
 */
public interface ScheduledTaskComponentService {
    
    /**
     * Creates the given task component.
     *
     * @param task the task
     */
    void create(ScheduledTaskComponentEntity task);

    /**
     * Delete.
     *
     * @param task the task
     */
    void delete(ScheduledTaskComponentEntity task);
    
    /**
     * Find by scheduled task id.
     *
     * @param taskId the task id
     * @return the scheduled task component entity
     */
    public ScheduledTaskComponentEntity findByScheduledTaskId(Long taskId);
}
