package com.valdador.pwfl.indexer.workflow.scheduledtask;

import co.elastic.clients.elasticsearch._types.FieldValue;
import co.elastic.clients.elasticsearch._types.SortOrder;
import co.elastic.clients.elasticsearch.core.SearchRequest;
import co.elastic.clients.elasticsearch.core.search.Hit;
import co.elastic.clients.json.JsonData;

import com.google.common.collect.ImmutableMap;
import com.valdador.pwfl.activity.Categories;
import com.valdador.pwfl.administration.scheduledtask.ScheduledTaskDefinitionBuilder;
import com.valdador.pwfl.administration.scheduledtask.ScheduledTaskResult;
import com.valdador.pwfl.administration.scheduledtask.annotation.ScheduledTask;
import com.valdador.pwfl.administration.scheduledtask.annotation.ScheduledTaskScript;
import com.valdador.pwfl.administration.scheduledtask.context.CancelationHandler;
import com.valdador.pwfl.administration.scheduledtask.context.ProgressHolder;
import com.valdador.pwfl.component.annotation.Define;
import com.valdador.pwfl.component.annotation.Param;
import com.valdador.pwfl.core.type.Types;
import com.valdador.pwfl.i18n.MessageHelperBean;
import com.valdador.pwfl.indexer.client.ElasticClient;
import com.valdador.pwfl.indexer.client.config.ElasticConfig;
import com.valdador.pwfl.indexer.client.util.ElasticUtils;
import com.valdador.pwfl.indexer.model.IndexPrefix;
import com.valdador.pwfl.indexer.workflow.activity.repository.ActivityIndexingRepository;
import com.valdador.pwfl.indexer.workflow.finder.WorkflowIndexingMetaFinder;
import com.valdador.pwfl.indexer.workflow.process.repository.ProcessIndexingRepository;

import java.time.Duration;
import java.time.Instant;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.SneakyThrows;
import org.apache.commons.collections.CollectionUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Scheduled task for cleaning up orphaned documents (deleted processes/activities) from Elasticsearch.
 *
 * The task reads process definitions from its "definitions" parameter,
 * then deletes orphaned documents from Elasticsearch that no longer exist in Workflow DB.
 */
@ScheduledTask
@ScheduledTaskScript("scripts/cleanup-deleted-documents-by-process-defs-form.js")
public class CleanupDeletedDocumentsByProcessDefsTask {

    @Autowired
    private WorkflowIndexingMetaFinder workflowIndexingMetaFinder;

    @Autowired
    private ProcessIndexingRepository processIndexingRepository;

    @Autowired
    private ActivityIndexingRepository activityIndexingRepository;

    @Autowired
    private ElasticClient elasticClient;

    @Autowired
    private ElasticConfig elasticConfig;

    @Autowired
    private MessageHelperBean messageHelper;

    @Define
    public void definition(ScheduledTaskDefinitionBuilder builder) {
        builder.id("cleanup-deleted-documents-by-process-defs-task")
                .name("cleanup_deleted_documents_by_process_defs_task_name")
                .description("cleanup_deleted_documents_by_process_defs_task_desc")
                .category(Categories.ELASTICSEARCH)
                .cancelable()
                .parameter().id("definitions")
                .name("index-selected-processes-and-activities-task_definitions")
                .description("index-selected-processes-and-activities-task_definitions_desc")
                .type(Types.STRING_ARRAY).create()
                .parameter().id("batchSize")
                .name("index-processes-and-activities-task_batch_size")
                .description("index-processes-and-activities-task_batch_size_desc")
                .type(Types.INTEGER).defaultValue(1000).optional().create()
                .create();
    }

    private Logger log;

    @SneakyThrows
    public ScheduledTaskResult execute(@Param("definitions") String[] definitions,
                                       @Param("batchSize") Integer batchSize,
                                       ProgressHolder progressHolder,
                                       CancelationHandler cancelationHandler,
                                       Logger taskLog) {
        this.log = taskLog;

        // Unlike the queue history task, a disabled Elasticsearch ends this task with a success
        // result carrying the error message.
        if (!elasticConfig.isEnabled()) {
            return new ScheduledTaskResult(messageHelper.getMessage("elastic_disabled_in_properties_error"), true);
        }

        final Instant taskStart = Instant.now();
        log.info("definitions: " + Arrays.toString(definitions));
        log.info("batchSize: " + batchSize);

        // The "definitions" parameter has no default and is not marked optional, so a null array
        // would fail here with a NullPointerException.
        List<String> definitionsList = Arrays.asList(definitions);
        int definitionsSize = definitionsList.size();
        int currentDefinition = 1;

        long totalProcessesDeleted = 0;
        long totalActivitiesDeleted = 0;

        // Enable fielddata for _id field so it can be used for sorting with search_after;
        // it is disabled again when the task finishes or is canceled.
        updateIdFieldDataEnabledSetting(true);
        try {

        // Cancellation is checked before each definition and after each cleanup step; the finally
        // block below turns _id fielddata off again on every exit.
        for (String definition : definitionsList) {
            if (cancelationHandler.isCanceled()) {
                return new ScheduledTaskResult(messageHelper.getMessage("cleanup_deleted_documents_task_canceled"), false);
            }

            // Parse "packageId.processDefId" format
            String[] parts = definition.split("\\.");
            // Definitions that do not split into exactly two parts on "." are logged and skipped,
            // so a processDefId containing a dot can never be cleaned.
            if (parts.length != 2) {
                log.error("Invalid process definition format: " + definition);
                progressHolder.setProgress(Math.min((double) currentDefinition / definitionsSize, 1));
                currentDefinition++;
                continue;
            }
            String packageId = parts[0];
            String processDefId = parts[1];

            log.info("Cleaning orphaned documents for: " + definition);

            // Cleanup processes
            totalProcessesDeleted += cleanupOrphanedProcesses(packageId, processDefId, batchSize, cancelationHandler);
            if (cancelationHandler.isCanceled()) {
                return new ScheduledTaskResult(messageHelper.getMessage("cleanup_deleted_documents_task_canceled"), false);
            }

            // Cleanup activities
            totalActivitiesDeleted += cleanupOrphanedActivities(packageId, processDefId, batchSize, cancelationHandler);
            if (cancelationHandler.isCanceled()) {
                return new ScheduledTaskResult(messageHelper.getMessage("cleanup_deleted_documents_task_canceled"), false);
            }

            // Progress moves forward only after a definition is done, so with 4 definitions it
            // reads 0.25, 0.5, 0.75 and 1.0. Invalid definitions advance it when they are skipped.
            progressHolder.setProgress(Math.min((double) currentDefinition / definitionsSize, 1));
            currentDefinition++;
        }
        } finally {
        // _id fielddata is disabled again however the loop ends, including on an exception.
        updateIdFieldDataEnabledSetting(false);
        }

        final String summaryMessage = messageHelper.getMessage(
                "cleanup_deleted_documents_summary",
                totalProcessesDeleted,
                totalActivitiesDeleted
        );

        log.trace("Cleanup total time: " + Duration.between(taskStart, Instant.now()).toMillis() + "ms");

        return new ScheduledTaskResult(summaryMessage, true);
    }

    /**
     * Cleans up orphaned processes from Elasticsearch for a specific process definition.
     * Fetches all document IDs from Elasticsearch and removes those that don't exist in Workflow DB.
     */
    @SneakyThrows
    private long cleanupOrphanedProcesses(String packageId, String processDefId, int batchSize, CancelationHandler cancelationHandler) {
        // One index per process definition; activities use a wildcard pattern over every activity
        // definition instead.
        String indexName = ElasticUtils.buildIndexName(IndexPrefix.PROCESS, packageId, processDefId);
        List<FieldValue> searchAfterValues = null;
        int bundle = 1;
        long totalDeleted = 0;

        // The loop pages through the index with search_after ordered by _id, so each page starts
        // after the last _id of the previous one. Documents deleted in a page come before that
        // cursor, so later pages are not shifted.
        while (!cancelationHandler.isCanceled()) {
            String bundleName = "[Process Bundle " + bundle + "] ";
            Instant batchStart = Instant.now();

            // Build ID query
            final SearchRequest query = buildIdSearchRequest(indexName, batchSize, searchAfterValues);

            // Batch search
            List<Hit<Void>> hits = elasticClient.searchIds(query);
            if (hits.isEmpty()) {
                break;
            }

            // Batch-check which IDs exist in Workflow DB
            List<String> processIds = hits.stream()
                    .map(Hit::id)
                    .collect(Collectors.toList());
            // Existence is checked against the Workflow DB one page at a time, which bounds the
            // size of the lookup to batchSize IDs.
            Set<String> existingInDb = workflowIndexingMetaFinder.findExistingProcessIds(processIds);

            // Find orphaned IDs
            List<String> orphanedIds = processIds.stream()
                    .filter(id -> !existingInDb.contains(id))
                    .collect(Collectors.toList());

            // Delete in batch
            if (!orphanedIds.isEmpty()) {
                processIndexingRepository.deleteByProcessIds(orphanedIds);
                totalDeleted += orphanedIds.size();
                log.info(bundleName + "Deleted " + orphanedIds.size() + " orphaned processes");
            }

            log.trace(bundleName + "Checked " + processIds.size() + " processes in "
                    + Duration.between(batchStart, Instant.now()).toMillis() + "ms");

            // A page shorter than batchSize means the index is exhausted, which saves one empty
            // search. The auto-unboxing of batchSize in execute fails with a NullPointerException
            // if the optional parameter is given no value.
            if (hits.size() == batchSize) {
                // Prepare for next iteration
                searchAfterValues = hits.get(hits.size() - 1).sort();
                bundle++;
            } else {
                break;
            }
        }

        log.info("Total orphaned processes deleted for " + packageId + "." + processDefId + ": " + totalDeleted);
        return totalDeleted;
    }

    /**
     * Cleans up orphaned activities from Elasticsearch for a specific process definition.
     * Fetches all document IDs from Elasticsearch and removes those that don't exist in Workflow DB.
     */
    @SneakyThrows
    private long cleanupOrphanedActivities(String packageId, String processDefId, int batchSize, CancelationHandler cancelationHandler) {
        // Use wildcard for activity definitions - we want to check ALL activities for this process def
        String indexPattern = ElasticUtils.buildIndexName(IndexPrefix.ACTIVITY, packageId, processDefId, "*");
        // Activity paging follows the same search_after rules as processes. Sorting by _id across
        // several indices can return equal IDs from different indices, and those would fall at a
        // page boundary.
        List<FieldValue> searchAfterValues = null;
        int bundle = 1;
        long totalDeleted = 0;

        while (!cancelationHandler.isCanceled()) {
            String bundleName = "[Activity Bundle " + bundle + "] ";
            Instant batchStart = Instant.now();

            // Build ID query
            final SearchRequest query = buildIdSearchRequest(indexPattern, batchSize, searchAfterValues);

            // Batch search
            List<Hit<Void>> hits = elasticClient.searchIds(query);
            if (hits.isEmpty()) {
                break;
            }

            // Batch-check which IDs exist in Workflow DB
            List<String> activityIds = hits.stream()
                    .map(Hit::id)
                    .collect(Collectors.toList());
            Set<String> existingInDb = workflowIndexingMetaFinder.findExistingActivityIds(activityIds);

            // Find orphaned IDs
            List<String> orphanedIds = activityIds.stream()
                    .filter(id -> !existingInDb.contains(id))
                    .collect(Collectors.toList());

            // Delete in batch
            if (!orphanedIds.isEmpty()) {
                activityIndexingRepository.deleteByActivityIds(orphanedIds);
                totalDeleted += orphanedIds.size();
                log.info(bundleName + "Deleted " + orphanedIds.size() + " orphaned activities");
            }

            log.trace(bundleName + "Checked " + activityIds.size() + " activities in "
                    + Duration.between(batchStart, Instant.now()).toMillis() + "ms");

            // A full page means more documents may remain, so the loop goes on to the next page.
            if (hits.size() == batchSize) {
                // Prepare for next iteration
                searchAfterValues = hits.get(hits.size() - 1).sort();
                bundle++;
            } else {
                break;
            }
        }

        log.info("Total orphaned activities deleted for " + packageId + "." + processDefId + ": " + totalDeleted);
        return totalDeleted;
    }

    private SearchRequest buildIdSearchRequest(String indexName, int batchSize, List<FieldValue> searchAfterValues) {
        // Only IDs are needed, so _source is not fetched. Sorting by _id requires cluster-wide _id
        // fielddata, which execute turns on before the first search.
        SearchRequest.Builder requestBuilder = new SearchRequest.Builder()
                .index(indexName)
                .size(batchSize)
                .source(sf -> sf.fetch(false))  // We only need IDs, not source
                .sort(so -> so.field(fs -> fs.field("_id").order(SortOrder.Asc)));  // Consistent ordering required for search_after;
        // fielddata needs to be enabled for _id, enabled in execute() method
        if (!CollectionUtils.isEmpty(searchAfterValues)) {
            requestBuilder.searchAfter(searchAfterValues);
        }
        return requestBuilder.build();
    }

    /**
     * Enables or disables fielddata for _id, which is needed to sort by it with search_after.
     */
    private void updateIdFieldDataEnabledSetting(boolean enabled) {
        // This is a transient cluster-wide setting. It affects every index on the cluster while
        // the task runs, and it is lost on a full cluster restart.
        elasticClient.updateClusterTransientSettings(ImmutableMap.of(
                "indices.id_field_data.enabled", JsonData.of(enabled)));
    }
}
