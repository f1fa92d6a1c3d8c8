/*
 * Finds Elasticsearch process and activity documents that a view still returns but whose ids the
 * database no longer has, and deletes them from the index. Each call to execute pages through the
 * view with the given buffer size. Every page's process and activity ids are checked against the
 * database, and the missing ones are collected. Deletion starts only after the last page, in
 * batches: processes first, then activities. Progress runs 0–80% for the scan, 80–90% for process
 * deletes and 90–100% for activity deletes. The helper methods log through the logger field that
 * execute sets.
 */
package com.valdador.pwfl.indexer.workflow.scheduledtask;

import com.google.common.collect.Lists;
import com.valdador.pwfl.activity.Categories;
import com.valdador.pwfl.administration.scheduledtask.ScheduledTaskDefinitionBuilder;
import com.valdador.pwfl.administration.scheduledtask.ScheduledTaskResult;
import com.valdador.pwfl.administration.scheduledtask.annotation.ScheduledTask;
import com.valdador.pwfl.administration.scheduledtask.annotation.ScheduledTaskScript;
import com.valdador.pwfl.administration.scheduledtask.context.CancelationHandler;
import com.valdador.pwfl.administration.scheduledtask.context.ProgressHolder;
import com.valdador.pwfl.administration.user.UserContext;
import com.valdador.pwfl.component.annotation.Define;
import com.valdador.pwfl.component.annotation.Param;
import com.valdador.pwfl.core.type.Types;
import com.valdador.pwfl.i18n.MessageHelperBean;
import com.valdador.pwfl.indexer.client.config.ElasticConfig;
import com.valdador.pwfl.indexer.workflow.activity.repository.ActivityIndexingRepository;
import com.valdador.pwfl.indexer.workflow.finder.WorkflowIndexingMetaFinder;
import com.valdador.pwfl.indexer.workflow.process.repository.ProcessIndexingRepository;
import com.valdador.pwfl.workflow.view.ViewEvaluator;
import com.valdador.pwfl.workflow.view.ViewEvaluatorForceSearchType;
import com.valdador.pwfl.workflow.view.ViewResult;
import com.valdador.pwfl.workflow.view.ViewResultRow;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.SneakyThrows;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;

@ScheduledTask
@ScheduledTaskScript("scripts/cleanup-deleted-documents-by-view-form.js")
public class CleanupDeletedDocumentsByViewTask {

    @Autowired
    private WorkflowIndexingMetaFinder workflowIndexingMetaFinder;
    @Autowired
    private ProcessIndexingRepository processIndexingRepository;
    @Autowired
    private ActivityIndexingRepository activityIndexingRepository;
    @Autowired
    private ElasticConfig elasticConfig;
    @Autowired
    private ViewEvaluator viewEvaluator;
    @Autowired
    private MessageHelperBean messageHelper;

    /**
     * Holds the task logger passed to the current execute call, so the delete helpers can log
     * without taking it as a parameter.
     */
    private Logger log;

    @Define
    public void definition(ScheduledTaskDefinitionBuilder builder) {
        // Registers viewId as a required integer and bufferSize as an optional integer that
        // defaults to 100; bufferSize is both the page size for the view and the batch size for
        // deletes. Marking the task cancelable is what lets execute poll the CancelationHandler.
        builder
                .id("cleanup-deleted-documents-by-view-task")
                .name("cleanup_deleted_documents_by_view_task_name")
                .description("cleanup_deleted_documents_by_view_task_desc")
                .category(Categories.ELASTICSEARCH)
                .cancelable()
                .parameter()
                    .id("viewId")
                    .name("index-processes-and-activities-by-view-task_view")
                    .description("index-processes-and-activities-by-view-task_view_desc")
                    .type(Types.INTEGER)
                    .create()
                .parameter()
                    .id("bufferSize")
                    .name("index-processes-and-activities-by-view-task_buffer_size")
                    .description("index-processes-and-activities-by-view-task_buffer_size_desc")
                    .type(Types.INTEGER)
                    .defaultValue(100)
                    .optional()
                    .create()
                .create();
    }

    public ScheduledTaskResult execute(
            @Param("viewId") Long viewId,
            @Param("bufferSize") Integer bufferSize,
            ProgressHolder progressHolder,
            CancelationHandler cancelationHandler,
            Logger taskLog
    ) {
        // Must come before anything else in execute, because deleteOrphanedProcesses and
        // deleteOrphanedActivities write to this field.
        this.log = taskLog;

        // With Elastic disabled, the task returns a result flagged true with an error message, and
        // it neither reads nor deletes anything.
        if (!elasticConfig.isEnabled()) {
            return new ScheduledTaskResult(messageHelper.getMessage("elastic_disabled_in_properties_error"), true);
        }

        Instant taskStart = Instant.now();
        log.info("viewId: " + viewId);
        log.info("bufferSize: " + bufferSize);

        // The admin context stays active for every view evaluation and delete; the finally block
        // clears it on normal completion, on the early return after cancelation and on any
        // exception.
        UserContext.activate("admin");
        long totalDeletedProcesses = 0;
        long totalDeletedActivities = 0;
        try {
            long processesDeletedSoFar = 0;
            long activitiesDeletedSoFar = 0;

            // First page; also provides the total count of the view
            int start = 0;
            // The arguments are the view, the offset, the page size, a null argument, two flags
            // and the ELASTIC search type; the call for each later page repeats all of them except
            // the offset.
            ViewResult viewResult = viewEvaluator.evaluate(
                viewId, start, bufferSize, null,
                true, false, ViewEvaluatorForceSearchType.ELASTIC
            );

            List<ViewResultRow> rows = viewResult.getData();
            long viewTotal = viewResult.getTotal();

            long rowsProcessed = 0;
            // Ids from every page are collected here. Nothing is deleted while paging, so the
            // task's own deletions cannot shift the offsets of later pages.
            List<String> allOrphanedProcessIds = new ArrayList<>();
            List<String> allOrphanedActivityIds = new ArrayList<>();

            // Phase 1: Scroll through view and find orphaned documents (0-80% progress)
            while (!rows.isEmpty()) {
                // Cancelation is checked only at the start of each page. All deletes come after
                // the loop, so a canceled run returns without removing any document.
                if (cancelationHandler.isCanceled()) {
                    return new ScheduledTaskResult(messageHelper.getMessage("cleanup_deleted_documents_task_canceled"), false);
                }

                // Blank ids are dropped, and duplicates are removed only within this page; process
                // ids are made distinct across pages once the scan ends.
                List<String> processIds = rows.stream()
                    .map(ViewResultRow::getProcessId)
                    .filter(StringUtils::isNotBlank)
                    .distinct()
                    .collect(Collectors.toList());

                List<String> activityIds = rows.stream()
                    .map(ViewResultRow::getActivityId)
                    .filter(StringUtils::isNotBlank)
                    .distinct()
                    .collect(Collectors.toList());

                // Find orphaned processes (exist in Elastic but not in DB)
                List<String> orphanedProcessIds = findOrphanedProcessIds(processIds);
                allOrphanedProcessIds.addAll(orphanedProcessIds);

                // Find orphaned activities (exist in Elastic but not in DB)
                List<String> orphanedActivityIds = findOrphanedActivityIds(activityIds);
                allOrphanedActivityIds.addAll(orphanedActivityIds);

                rowsProcessed += rows.size();
                // Skipping a zero total avoids dividing by zero. The product is a double before
                // the division, so there is no integer truncation: 300 rows of a 1000-row view
                // give 0.8 * 300 / 1000 = 0.24.
                if (viewTotal > 0) {
                    progressHolder.setProgress(0.8 * rowsProcessed / viewTotal);
                }

                // Get next page
                start += bufferSize;
                // The loop ends at the first empty page. A total smaller than the number of rows
                // returned does not stop it.
                viewResult = viewEvaluator.evaluate(
                    viewId, start, bufferSize, null,
                    true, false, ViewEvaluatorForceSearchType.ELASTIC
                );
                rows = viewResult.getData();
            }

            // Phase 2: Delete orphaned processes (80-90% progress)
            allOrphanedProcessIds = allOrphanedProcessIds.stream().distinct().collect(Collectors.toList());
            // The count is taken after process ids from all pages have been made distinct. The
            // loop body runs only when this count is above zero, so the progress division below
            // never divides by zero.
            long totalOrphanedProcesses = allOrphanedProcessIds.size();
            // Lists.partition splits the list into consecutive batches of bufferSize, with a
            // shorter last batch. For example, 250 ids with a size of 100 become 100, 100 and 50,
            // and progress moves to 0.84, 0.88 and 0.9.
            for (List<String> batch : Lists.partition(allOrphanedProcessIds, bufferSize)) {
                totalDeletedProcesses += deleteOrphanedProcesses(batch);
                processesDeletedSoFar += batch.size();
                progressHolder.setProgress(0.8 + (0.1 * processesDeletedSoFar / totalOrphanedProcesses));
            }

            // Phase 3: Delete orphaned activities (90-100% progress)
            long totalOrphanedActivities = allOrphanedActivityIds.size();
            // Activity ids are partitioned as collected from the pages; each batch adds its share
            // of the remaining 10%. For example, 40 ids in one batch move progress from 0.9 to
            // 1.0.
            for (List<String> batch : Lists.partition(allOrphanedActivityIds, bufferSize)) {
                totalDeletedActivities += deleteOrphanedActivities(batch);
                activitiesDeletedSoFar += batch.size();
                progressHolder.setProgress(0.9 + (0.1 * activitiesDeletedSoFar / totalOrphanedActivities));
            }

            // Sets 100% even when both lists are empty and neither delete loop ran.
            progressHolder.setProgress(1);
        } finally {
            UserContext.deactivate();
        }

        log.trace("Cleanup total time: " + Duration.between(taskStart, Instant.now()).toMillis() + "ms");

        // The reported totals are the sizes of the batches sent to the repositories, not counts
        // that the repositories returned.
        return new ScheduledTaskResult(
            messageHelper.getMessage("cleanup_deleted_documents_summary",
                totalDeletedProcesses, totalDeletedActivities),
            true
        );
    }

    /**
     * Find process IDs from list that don't exist in database (orphaned documents in Elastic).
     */
    private List<String> findOrphanedProcessIds(List<String> processIds) {
        // An empty page of ids returns at once, without querying the finder.
        if (processIds.isEmpty()) {
            return new ArrayList<>();
        }

        Set<String> existingInDb = workflowIndexingMetaFinder.findExistingProcessIds(processIds);

        // Keeps the input order and drops every id that the finder reports as present in the
        // database.
        return processIds.stream()
            .filter(id -> !existingInDb.contains(id))
            .collect(Collectors.toList());
    }

    /**
     * Find activity IDs from list that don't exist in database (orphaned documents in Elastic).
     */
    private List<String> findOrphanedActivityIds(List<String> activityIds) {
        // Mirrors the process check, but asks the finder about activity ids.
        if (activityIds.isEmpty()) {
            return new ArrayList<>();
        }

        Set<String> existingInDb = workflowIndexingMetaFinder.findExistingActivityIds(activityIds);

        return activityIds.stream()
            .filter(id -> !existingInDb.contains(id))
            .collect(Collectors.toList());
    }

    /**
     * Delete orphaned process IDs from Elastic (documents that exist in Elastic but not in DB).
     */
    @SneakyThrows
    private int deleteOrphanedProcesses(List<String> orphanedIds) {
        // The return value is the batch size. @SneakyThrows lets a checked exception from the
        // repository leave execute undeclared, and execute's finally block still deactivates the
        // user context.
        if (orphanedIds.isEmpty()) {
            return 0;
        }

        processIndexingRepository.deleteByProcessIds(orphanedIds);

        log.info("Deleted " + orphanedIds.size() + " orphaned processes from Elastic");
        return orphanedIds.size();
    }

    /**
     * Delete orphaned activity IDs from Elastic (documents that exist in Elastic but not in DB).
     */
    @SneakyThrows
    private int deleteOrphanedActivities(List<String> orphanedIds) {
        if (orphanedIds.isEmpty()) {
            return 0;
        }

        // Logs and returns the size of the list passed to the repository once the delete call
        // returns.
        activityIndexingRepository.deleteByActivityIds(orphanedIds);

        log.info("Deleted " + orphanedIds.size() + " orphaned activities from Elastic");
        return orphanedIds.size();
    }
}
