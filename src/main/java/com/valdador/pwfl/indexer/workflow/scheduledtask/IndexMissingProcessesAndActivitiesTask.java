/*
 * A scheduled task in the Elasticsearch category that, when Elasticsearch is enabled in
 * configuration, asks the queue service to reschedule the requests it holds marked as error. When
 * Elasticsearch is disabled it does nothing and returns a failed result carrying a localized
 * message; otherwise it returns success with an empty message.
 */
package com.valdador.pwfl.indexer.workflow.scheduledtask;

import com.valdador.pwfl.activity.Categories;
import com.valdador.pwfl.administration.scheduledtask.ScheduledTaskDefinitionBuilder;
import com.valdador.pwfl.administration.scheduledtask.ScheduledTaskResult;
import com.valdador.pwfl.administration.scheduledtask.annotation.ScheduledTask;
import com.valdador.pwfl.component.annotation.Define;
import com.valdador.pwfl.elastic.service.ElasticQueueService;
import com.valdador.pwfl.i18n.MessageHelper;
import com.valdador.pwfl.indexer.client.config.ElasticConfig;

import org.springframework.beans.factory.annotation.Autowired;

@ScheduledTask()
public class IndexMissingProcessesAndActivitiesTask {

    @Autowired
    private ElasticQueueService elasticQueueService;

    @Autowired
    private ElasticConfig elasticConfig;


    /**
     * Registers the task id, the message keys for its name and description, the category and the
     * cancelable flag.
     */
    @Define
    public void definition(ScheduledTaskDefinitionBuilder builder) {
        builder.id("index-missing-processes-and-activities-task")
                .name("index_missing_processes_and_activities_task_name")
                .description("index_missing_processes_and_activities_task_desc")
                .category(Categories.ELASTICSEARCH)
                .cancelable()
                .create();
    }

    public ScheduledTaskResult execute() {
        if (!elasticConfig.isEnabled()) {
            return new ScheduledTaskResult(MessageHelper.getMessage("elastic_disabled_in_properties_error"), false);
        }
        elasticQueueService.rescheduleElasticRequestsMarkedAsError();
        return new ScheduledTaskResult("", true);
    }
}
