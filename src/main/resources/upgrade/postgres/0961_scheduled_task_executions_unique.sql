-- Scheduled tasks: one row per task and planned run in pm_scheduled_tasks_executions. ScheduledTasksScheduler.markTaskExecution
-- inserts the row before each run and skips the run when the insert breaks this key (another node, or a queue refresh that
-- took the same run again, already has it); 0200 left the key out, so a run could be taken twice.
delete from pm_scheduled_tasks_executions a using pm_scheduled_tasks_executions b
 where a.scheduled_task_id = b.scheduled_task_id and a.planned_execution_time_utc = b.planned_execution_time_utc and a.id > b.id;
create unique index if not exists pm_scheduled_tasks_executions_run_uk
 on pm_scheduled_tasks_executions (scheduled_task_id, planned_execution_time_utc);
