/*
 * DAO contract for execution records of scheduled tasks, addressed by the owning task id for
 * listing and bulk removal.
 */
package com.valdador.pwfl.administration.scheduledtask.dao;

import com.valdador.pwfl.administration.scheduledtask.domain.ScheduledTaskExecutionEntity;
import com.valdador.pwfl.support.EditableDao;

import java.util.List;

public interface ScheduledTaskExecutionDAO extends EditableDao<ScheduledTaskExecutionEntity, Long> {

    List<ScheduledTaskExecutionEntity> getByScheduledTaskId(long scheduledTaskId);

    void deleteByScheduledTaskId(long scheduledTaskId);
}
