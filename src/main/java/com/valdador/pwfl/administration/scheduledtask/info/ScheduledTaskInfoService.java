package com.valdador.pwfl.administration.scheduledtask.info;

import com.valdador.pwfl.search.Pagination;
import java.util.List;

/**
 * Information about stored scheduled tasks, their history and parameters; starts task creation
 * and manual runs.
 */
public interface ScheduledTaskInfoService {

    ScheduledTaskFactory.TargetStep beginTaskCreation();

    List<ScheduledTaskHistoryInfo> getHistoryEntriesInfo(Long taskId, Pagination pagination);

    ScheduledTaskContext getTaskContext(Long taskId);

    void updateTaskParameterValue(Long taskId, String parameterId, String value);

    List<ScheduledTaskInfo> getAll(String className, String methodName);
}
