/*
 * Scheduled task that renames a login in both the process and the activity Elasticsearch indices.
 * It starts the process update and then the activity update, and each returns an Elasticsearch
 * task id. It then polls both ids through ElasticClient until each reports completion. An error
 * reported on either task ends the run at once with a failure result, while success returns an
 * empty message.
 */
package com.valdador.pwfl.indexer.workflow.scheduledtask;

import co.elastic.clients.elasticsearch.tasks.GetTasksResponse;

import com.valdador.pwfl.activity.Categories;
import com.valdador.pwfl.administration.scheduledtask.ScheduledTaskDefinitionBuilder;
import com.valdador.pwfl.administration.scheduledtask.ScheduledTaskResult;
import com.valdador.pwfl.administration.scheduledtask.annotation.ScheduledTask;
import com.valdador.pwfl.component.annotation.Define;
import com.valdador.pwfl.component.annotation.Param;
import com.valdador.pwfl.core.type.Types;
import com.valdador.pwfl.i18n.MessageHelper;
import com.valdador.pwfl.indexer.client.ElasticClient;
import com.valdador.pwfl.indexer.client.config.ElasticConfig;
import com.valdador.pwfl.indexer.workflow.activity.scheduler.service.ActivitySyncIndexingService;
import com.valdador.pwfl.indexer.workflow.process.scheduler.service.ProcessSyncIndexingService;

import lombok.SneakyThrows;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;

@ScheduledTask
public class ChangeLoginTask {

    @Autowired
    private ElasticClient elasticClient;
    @Autowired
    private ElasticConfig elasticConfig;
    @Autowired
    private ProcessSyncIndexingService processSyncIndexingService;
    @Autowired
    private ActivitySyncIndexingService activitySyncIndexingService;
    /**
     * Set from the task's logger on each execute run once the enabled check passes, and used by
     * the polling loop.
     */
    private Logger log;

    @Define
    public void definition(ScheduledTaskDefinitionBuilder builder) {
        // The parameter ids oldLogin and newLogin match the @Param names read by execute.
        builder
                .id("change-login-task")
                .name("change_login_task_name")
                .description("change_login_task_desc")
                .category(Categories.ELASTICSEARCH)
                .parameter()
                    .id("oldLogin")
                    .name("change-login-task_old_login")
                    .description("change-login-task_old_login_desc")
                    .type(Types.STRING)
                    .create()
                .parameter()
                    .id("newLogin")
                    .name("change-login-task_new_login")
                    .description("change-login-task_new_login_desc")
                    .type(Types.STRING)
                    .create()
                .create();
    }

        /**
         * Lets the InterruptedException from Thread.sleep leave the method without a throws
         * clause.
         */
        @SneakyThrows
        public ScheduledTaskResult execute(@Param("oldLogin") String oldLogin, @Param("newLogin") String newLogin, Logger taskLog) {
            if (!elasticConfig.isEnabled()) {
                return new ScheduledTaskResult(MessageHelper.getMessage("elastic_disabled_in_properties_error"), false);
            }

            this.log = taskLog;

            // Each flag turns true once its task reports completed and is never reset, so a
            // finished task is not queried again.
            boolean loginChangedInProcesses = false;
            boolean loginChangedInActivities = false;

            // Both updates are started before any polling; each round of the loop then checks the
            // two ids in turn.
            String processesTaskId = processSyncIndexingService.updateLogin(oldLogin, newLogin);
            String activitiesTaskId = activitySyncIndexingService.updateLogin(oldLogin, newLogin);

            do {
                if (!loginChangedInProcesses) {

                    // A non-null error() counts as failure; otherwise completed() decides whether
                    // this task is done. Returning early does nothing to the other task.
                    GetTasksResponse processesResult = elasticClient.checkTaskResult(processesTaskId);
                    if (processesResult.error() != null) {
                        log.error("Error during change login in processes: " + processesResult.error().reason());
                        return new ScheduledTaskResult(MessageHelper.getMessage("change_login_task_processes_canceled"), false);
                    } else {
                        loginChangedInProcesses = processesResult.completed();
                    }
                }

                if (!loginChangedInActivities) {
                    GetTasksResponse activitiesResult = elasticClient.checkTaskResult(activitiesTaskId);
                    if (activitiesResult.error() != null) {
                        log.error("Error during change login in activities: " + activitiesResult.error().reason());
                        return new ScheduledTaskResult(MessageHelper.getMessage("change_login_task_activities_canceled"), false);
                    } else {
                        loginChangedInActivities = activitiesResult.completed();
                    }
                }

                // The pause runs after every round, including the one in which both tasks finish,
                // so a run lasts at least ten seconds. Example: if both tasks complete on the
                // first check, the loop sleeps 10000 ms and then exits.
                Thread.sleep(10000);

            } while (!(loginChangedInProcesses && loginChangedInActivities));

            return new ScheduledTaskResult("", true);
        }
}
