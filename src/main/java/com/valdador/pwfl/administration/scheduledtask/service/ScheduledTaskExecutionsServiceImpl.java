/*
 * Deletes scheduled task execution records through the DAO, either by age or by owning task, each
 * call within one transaction.
 */
package com.valdador.pwfl.administration.scheduledtask.service;

import com.valdador.pwfl.administration.scheduledtask.dao.ScheduledTaskExecutionDAO;
import com.valdador.pwfl.administration.scheduledtask.domain.ScheduledTaskExecutionEntity;

import java.time.LocalDateTime;
import java.util.List;

import lombok.RequiredArgsConstructor;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@RequiredArgsConstructor(onConstructor = @__(@Autowired))
public class ScheduledTaskExecutionsServiceImpl implements ScheduledTaskExecutionsService {

    private final ScheduledTaskExecutionDAO scheduledTaskExecutionDAO;

    @Override
    @Transactional
    public void deleteScheduleTaskExecutionsOlderThan(LocalDateTime date) {
        // Loads every execution and filters in memory, deleting matches one at a time. The cutoff
        // is compared against the UTC planned time, and an execution planned exactly at it is kept
        // because isBefore is strict.
        List<ScheduledTaskExecutionEntity> executions = scheduledTaskExecutionDAO.getAll();
        executions
                .stream()
                .filter(execution -> execution.getPlannedExecutionTimeUtc().isBefore(date))
                .forEach(scheduledTaskExecutionDAO::delete);
    }

    @Override
    @Transactional
    public void deleteScheduleTaskExecutions(long scheduledTaskId) {
        scheduledTaskExecutionDAO.deleteByScheduledTaskId(scheduledTaskId);
    }
}
