/*
 * Deletes all process and activity indices from Elasticsearch and then clears the queue of pending
 * indexing requests. Before the deletes it sets the cluster setting
 * action.destructive_requires_name to false, and it sets it back to true in a finally block. The
 * result is successful only when both repositories report their indices deleted; with Elastic
 * disabled, the task fails without touching the cluster.
 */
package com.valdador.pwfl.indexer.workflow.scheduledtask;

import co.elastic.clients.json.JsonData;

import com.google.common.collect.ImmutableMap;
import com.valdador.pwfl.activity.Categories;
import com.valdador.pwfl.administration.scheduledtask.ScheduledTaskDefinitionBuilder;
import com.valdador.pwfl.administration.scheduledtask.ScheduledTaskResult;
import com.valdador.pwfl.administration.scheduledtask.annotation.ScheduledTask;
import com.valdador.pwfl.component.annotation.Define;
import com.valdador.pwfl.elastic.service.ElasticQueueService;
import com.valdador.pwfl.i18n.MessageHelper;
import com.valdador.pwfl.indexer.client.ElasticClient;
import com.valdador.pwfl.indexer.client.config.ElasticConfig;
import com.valdador.pwfl.indexer.workflow.activity.repository.ActivityIndexingRepository;
import com.valdador.pwfl.indexer.workflow.process.repository.ProcessIndexingRepository;

import org.springframework.beans.factory.annotation.Autowired;

@ScheduledTask
public class DeleteIndicesTask {

    @Autowired
    private ProcessIndexingRepository processIndexingRepository;
    @Autowired
    private ActivityIndexingRepository activityIndexingRepository;
    @Autowired
    private ElasticClient elasticClient;
    @Autowired
    private ElasticQueueService elasticQueueService;
    @Autowired
    private ElasticConfig elasticConfig;

    @Define
    public void definition(ScheduledTaskDefinitionBuilder builder) {
        builder
                .id("delete-indices-task")
                .name("delete_indices_task_name")
                .description("delete_indices_task_desc")
                .category(Categories.ELASTICSEARCH)
                .create();
    }

    public ScheduledTaskResult execute() {
        if (!elasticConfig.isEnabled()) {
            return new ScheduledTaskResult(MessageHelper.getMessage("elastic_disabled_in_properties_error"), false);
        }
        // A transient cluster setting; turning off destructive_requires_name lets Elasticsearch
        // delete indices by wildcard pattern.
        elasticClient.updateClusterTransientSettings(ImmutableMap.of("action.destructive_requires_name", JsonData.of(false)));
        boolean processIndicesDeleted;
        boolean activityIndicesDeleted;
        try {
            // The client's index existence cache is cleared before the indices are removed.
            elasticClient.cleanIndexExistenceCache();
            processIndicesDeleted = processIndexingRepository.deleteIndexes();
            activityIndicesDeleted = activityIndexingRepository.deleteIndexes();
        } finally {
            // This reset also runs if a delete throws, so the cluster does not stay accepting
            // wildcard deletes.
            elasticClient.updateClusterTransientSettings(ImmutableMap.of("action.destructive_requires_name", JsonData.of(true)));
        }
        // Runs even when a deleteIndexes call returned false. It does not run when one of them
        // threw.
        elasticQueueService.deleteAllIndexingRequests();
        // Both deleteIndexes calls have already run, so the && here cannot skip either delete.
        boolean allDeleted = activityIndicesDeleted && processIndicesDeleted;
        return new ScheduledTaskResult("", allDeleted);
    }
}
