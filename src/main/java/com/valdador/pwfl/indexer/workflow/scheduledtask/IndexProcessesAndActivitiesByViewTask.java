/*
 * Reindexes into Elasticsearch the processes and activities that a view returns. execute pages
 * through the view rows bufferSize at a time and takes the distinct process ids of each page in
 * groups of ten. For each group it loads process metas and data, then loads, converts and hands
 * the related activities to the async activity repository, and finally converts and indexes the
 * processes themselves. The same indexing UUID and date tag every model of one run, one retry
 * settings object is shared by all index calls of a page, and progress is reported after each
 * page.
 */
package com.valdador.pwfl.indexer.workflow.scheduledtask;

import com.google.common.collect.Lists;
import com.talrarex.database.dbspecific.NativeDatabase;
import com.talrarex.database.workflow.activities.ActivityAssignmentMeta;
import com.talrarex.database.workflow.activities.ActivityDataMeta;
import com.talrarex.database.workflow.activities.ActivityDeadlineMeta;
import com.talrarex.database.workflow.activities.ActivityMeta;
import com.talrarex.database.workflow.processes.ProcessDataMeta;
import com.talrarex.database.workflow.processes.ProcessMeta;
import com.valdador.pwfl.activity.Categories;
import com.valdador.pwfl.administration.scheduledtask.ScheduledTaskDefinitionBuilder;
import com.valdador.pwfl.administration.scheduledtask.ScheduledTaskResult;
import com.valdador.pwfl.administration.scheduledtask.annotation.ScheduledTask;
import com.valdador.pwfl.administration.scheduledtask.annotation.ScheduledTaskScript;
import com.valdador.pwfl.administration.scheduledtask.context.CancelationHandler;
import com.valdador.pwfl.administration.scheduledtask.context.ProgressHolder;
import com.valdador.pwfl.administration.scheduledtask.context.ScheduledTaskContext;
import com.valdador.pwfl.administration.user.UserContext;
import com.valdador.pwfl.component.annotation.Define;
import com.valdador.pwfl.component.annotation.Param;
import com.valdador.pwfl.core.type.Types;
import com.valdador.pwfl.i18n.MessageHelper;
import com.valdador.pwfl.indexer.client.config.ElasticConfig;
import com.valdador.pwfl.indexer.workflow.activity.converter.ActivityConverter;
import com.valdador.pwfl.indexer.workflow.activity.model.ActivityModel;
import com.valdador.pwfl.indexer.workflow.finder.WorkflowIndexingMetaFinder;
import com.valdador.pwfl.indexer.workflow.process.converter.ProcessConverter;
import com.valdador.pwfl.indexer.workflow.process.model.ProcessModel;
import com.valdador.pwfl.indexer.workflow.scheduledtask.service.AsyncActivityIndexingRepository;
import com.valdador.pwfl.indexer.workflow.scheduledtask.service.AsyncProcessIndexingRepository;
import com.valdador.pwfl.workflow.activity.Activity;
import com.valdador.pwfl.workflow.activity.ActivityFinder;
import com.valdador.pwfl.workflow.view.ViewEvaluator;
import com.valdador.pwfl.workflow.view.ViewEvaluatorForceSearchType;
import com.valdador.pwfl.workflow.view.ViewResult;
import com.valdador.pwfl.workflow.view.ViewResultRow;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;

@ScheduledTask()
@ScheduledTaskScript(value = "scripts/index-processes-activities-by-view-form.js")
public class IndexProcessesAndActivitiesByViewTask {

    @Autowired
    private ProcessConverter processConverter;

    @Autowired
    private AsyncProcessIndexingRepository asyncProcessIndexingRepository;

    @Autowired
    private ActivityConverter activityConverter;

    @Autowired
    private AsyncActivityIndexingRepository asyncActivityIndexingRepository;

    @Autowired
    private WorkflowIndexingMetaFinder workflowIndexingMetaFinder;

    @Autowired
    private IndexProcessesAndActivitiesHelper indexProcessesAndActivitiesHelper;

    @Autowired
    private ViewEvaluator viewEvaluator;

    @Autowired
    private ActivityFinder activityFinder;

    @Autowired
    private ElasticConfig elasticConfig;

    /**
     * Assigned from the taskLog parameter at the start of execute, so it is null until the first
     * run.
     */
    private Logger log;

    /**
     * Declares four integer parameters: viewId has no default, while maxRetry (default 3),
     * waitForRetryTime (default 10) and bufferSize (default 100) are optional. Each parameter()
     * chain ends with its own create(), and the last create() closes the task definition.
     */
    @Define
    public void definition(ScheduledTaskDefinitionBuilder builder) {
        builder.id("index-processes-and-activities-by-view-task")
                .name("index_processes_and_activities_by_view_task_name")
                .description("index_processes_and_activities_by_view_task_desc")
                .category(Categories.ELASTICSEARCH)
                .cancelable()
                .parameter()
                .id("viewId")
                .name("index-processes-and-activities-by-view-task_view")
                .description("index-processes-and-activities-by-view-task_view_desc")
                .type(Types.INTEGER)
                .create()
                .parameter()
                .id("maxRetry")
                .name("index-processes-and-activities-task_max_retry")
                .description("index-processes-and-activities-task_max_retry_desc")
                .type(Types.INTEGER)
                .defaultValue(3)
                .optional()
                .create()
                .parameter()
                .id("waitForRetryTime")
                .name("index-processes-and-activities-task_wait_for_retry_time")
                .description("index-processes-and-activities-task_wait_for_retry_time_desc")
                .type(Types.INTEGER)
                .defaultValue(10)
                .optional()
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
            @Param("maxRetry") Integer maxRetry,
            @Param("waitForRetryTime") Integer waitForRetryTime,
            @Param("bufferSize") Integer bufferSize,
            ProgressHolder progressHolder,
            CancelationHandler cancelationHandler,
            Logger taskLog,
            ScheduledTaskContext context) {
        Instant taskStartTime = Instant.now();
        this.log = taskLog;
        // The date and the UUID below are created once per run and passed to every converter call,
        // so all documents written by one run carry the same pair.
        Date indexingDate = new Date();
        // This check runs before the admin context is activated, so returning here needs no
        // deactivation; the result is marked successful.
        if (!elasticConfig.isEnabled()) {
            return new ScheduledTaskResult(MessageHelper.getMessage("elastic_disabled_in_properties_error"), true);
        }

        log.info("viewId: " + viewId);
        log.info("maxRetry: " + maxRetry);
        log.info("waitForRetryTime: " + waitForRetryTime);
        log.info("bufferSize: " + bufferSize);
        String indexingUUID = UUID.randomUUID().toString();

        // Both column names are lowercased once and passed to every finder and helper call below.
        String objectIdColumn = StringUtils.lowerCase(NativeDatabase.getSharkObjectIdColumnName());
        String objectVersionColumn = StringUtils.lowerCase(NativeDatabase.getSharkObjectVersionColumnName());
        // Called once, before any meta is loaded or any model is indexed.
        indexProcessesAndActivitiesHelper.updateShardsParameter();

        // View evaluation and the finders run as the admin user. The context is deactivated when
        // the run ends, whether it completes, is canceled or fails.
        UserContext.activate("admin");
        try {

        // start is the row offset into the view; every evaluation forces the DB search type.
        int start = 0;
        ViewResult viewResult = viewEvaluator.evaluate(viewId, start, bufferSize,
                null, true, false, ViewEvaluatorForceSearchType.DB);
        List<ViewResultRow> resultRows = viewResult.getData();
        // The total from this first evaluation is the progress denominator for the whole run, even
        // if later pages see a changed view.
        long viewResultTotal = viewResult.getTotal();
        AtomicInteger viewResultsIndexed = new AtomicInteger(0);

        log.info("View total results: " + viewResultTotal);

        // The bundle label prefixes the log lines and is passed to the finder and helper calls of
        // the current page.
        int bundle = 1;
        String bundleName = "[Bundle 1] ";

        // Ends when an evaluation returns no rows. Example with 250 rows and bufferSize 100: pages
        // at offsets 0, 100 and 200 are indexed, and the evaluation at 300 returns none.
        while (resultRows.size() > 0) {

            // distinct keeps the first-seen order, so several rows of one process yield a single
            // id.
            List<String> processIds = resultRows.stream()
                    .map(ViewResultRow::getProcessId)
                    .distinct()
                    .collect(Collectors.toList());

            // Consecutive sublists of at most ten ids; 23 ids give groups of 10, 10 and 3.
            List<List<String>> processIdsParts = Lists.partition(processIds, 10);

            Long taskId = context.getScheduledTaskInfo().getId();
            // Built fresh for each page with its counter at 0, then shared by every activity and
            // process index call made for that page.
            IndexProcessesAndActivitiesRetryDto retryDto = IndexProcessesAndActivitiesRetryDto.builder()
                    .retryCounter(0)
                    .maxRetry(maxRetry)
                    .waitForRetryTime(waitForRetryTime)
                    .taskId(taskId)
                    .build();

            for (List<String> processIdPart : processIdsParts) {

                // Cancellation is only seen between groups, so a group already started finishes
                // both its activity and process indexing before the check runs again.
                if (cancelationHandler.isCanceled()) {
                    return new ScheduledTaskResult(MessageHelper.getMessage("index_processes_and_activities_task_canceled"), false);
                }

                List<ProcessMeta> processMetas = workflowIndexingMetaFinder.getProcessMetasByIds(processIdPart, objectIdColumn, objectVersionColumn, bundleName);
                // Keyed by process object id, which is how each activity meta refers to its
                // process below; Collectors.toMap throws IllegalStateException if two metas share
                // an object id.
                Map<Long, ProcessMeta> processMetasMap = processMetas.stream().collect(Collectors.toMap(ProcessMeta::getObjectId, Function.identity()));

                Map<Long, List<ProcessDataMeta>> processDataMetasMap =
                        indexProcessesAndActivitiesHelper.prepareProcessDataMetaForView(processMetas, processIdPart, objectIdColumn, bundleName);

                // Only rows of the current page whose process belongs to this group supply
                // activity ids.
                List<String> activityIds = resultRows.stream()
                        .filter(row -> processIdPart.contains(row.getProcessId()))
                        .map(ViewResultRow::getActivityId)
                        .distinct()
                        .collect(Collectors.toList());

                // View rows carry no activity ids, so index all activities of these processes
                if (activityIds.isEmpty() || activityIds.get(0) == null) {

                    // The finder result replaces the row-derived ids for this group, covering
                    // every activity of the group's processes.
                    activityIds = activityFinder.findByProcessIds(processIdPart)
                            .stream().map(Activity::getActivityId)
                            .collect(Collectors.toList());
                }

                // Activities are loaded, converted and indexed in groups of ten, independently of
                // the process groups.
                List<List<String>> activityIdsParts = Lists.partition(activityIds, 10);

                for (List<String> activityIdPart : activityIdsParts) {

                    // The three helper maps below are keyed by activity object id and are read
                    // with activityMeta.getObjectId() in the loop.
                    List<ActivityMeta> activityMetas = workflowIndexingMetaFinder.getActivityMetasByIds(activityIdPart, objectIdColumn, objectVersionColumn, bundleName);

                    Map<Long, List<ActivityDataMeta>> activityDataMetasMap =
                            indexProcessesAndActivitiesHelper.prepareActivityDataMetaForView(activityMetas, activityIdPart, objectIdColumn, bundleName);

                    Map<Long, List<ActivityDeadlineMeta>> activityDeadlineMetasMap =
                            indexProcessesAndActivitiesHelper.prepareActivityDeadlineMetaForView(activityMetas, activityIdPart, objectIdColumn, bundleName);

                    Map<Long, List<ActivityAssignmentMeta>> activityAssignmentMetasMap =
                            indexProcessesAndActivitiesHelper.prepareActivityAssignmentMetaForView(activityMetas, activityIdPart, objectIdColumn, bundleName);

                    Instant activityConvertStart = Instant.now();
                    List<ActivityModel> convertedActivities = new ArrayList<>();
                    for (ActivityMeta activityMeta : activityMetas) {
                        List<ActivityDataMeta> activityDataMetas = activityDataMetasMap.get(activityMeta.getObjectId());
                        // Without own data, take the data of the first previous activity that has any
                        if (activityDataMetas.isEmpty()) {
                            // Previous activities are looked up by the process object id, and
                            // their data is fetched one activity at a time in the finder's order;
                            // the first non-empty list wins. If every lookup comes back empty, the
                            // activity is converted with an empty data list.
                            List<Long> previousActivitiesIds = workflowIndexingMetaFinder.getPreviousActivitiesObjectIds(activityMeta.getProcess(), objectIdColumn, bundleName);
                            for (Long previousActivityId : previousActivitiesIds) {
                                activityDataMetas = workflowIndexingMetaFinder.getActivityDataForBundle(previousActivityId, previousActivityId, bundleName);
                                if (!activityDataMetas.isEmpty()) {
                                    break;
                                }
                            }
                        }

                        ProcessMeta processMeta = processMetasMap.get(activityMeta.getProcess());

                        // An activity whose process object id is not among the metas loaded for
                        // this group is logged and left out of the converted list.
                        if (processMeta == null) {
                            log.info("Process of id: " + activityMeta.getProcessId() + " and objectId: " + activityMeta.getProcess() + " was skipped because process meta is null");
                            continue;
                        }

                        // Deadline and assignment lists are looked up with the same activity
                        // object id as the data list.
                        convertedActivities.add(activityConverter.convertFromMeta(
                                activityMeta,
                                processMeta,
                                activityDataMetas,
                                activityDeadlineMetasMap.get(activityMeta.getObjectId()),
                                activityAssignmentMetasMap.get(activityMeta.getObjectId()),
                                indexingUUID,
                                indexingDate));
                    }
                    Instant activityConvertFinish = Instant.now();
                    log.trace(bundleName + "Converting activities to elastic models: " + Duration.between(activityConvertStart, activityConvertFinish).toMillis() + "ms");
                    log.info(bundleName + convertedActivities.size() + " activities partition converted");

                    Instant activityIndexStart = Instant.now();
                    // The whole converted partition goes to the repository in one call, even when
                    // it is empty.
                    asyncActivityIndexingRepository.index(convertedActivities, retryDto, null);
                    Instant activityIndexFinish = Instant.now();
                    log.trace(bundleName + "Indexing activities in elastic: " + Duration.between(activityIndexStart, activityIndexFinish).toMillis() + "ms");
                    log.info(bundleName + convertedActivities.size() + " activities partition indexed");
                }

                Instant processConvertStart = Instant.now();
                // Processes are converted only after all activities of their group have been
                // handed to the activity repository. Each gets the data list mapped to its own
                // object id.
                List<ProcessModel> convertedProcesses = processMetas.stream().map(process -> processConverter.convertFromMeta(process, processDataMetasMap.get(process.getObjectId()), indexingUUID, indexingDate))
                        .collect(Collectors.toList());
                Instant processConvertFinish = Instant.now();
                log.trace(bundleName + "Converting processes to elastic models: " + Duration.between(processConvertStart, processConvertFinish).toMillis() + "ms");
                log.info(bundleName + convertedProcesses.size() + " processes partition converted");

                Instant processIndexStart = Instant.now();
                // The same retry settings object used for this page's activities is passed here.
                asyncProcessIndexingRepository.index(convertedProcesses, retryDto, null);
                Instant processIndexFinish = Instant.now();
                log.trace(bundleName + "Indexing processes in elastic: " + Duration.between(processIndexStart, processIndexFinish).toMillis() + "ms");
                log.info(bundleName + convertedProcesses.size() + " processes partition indexed");
            }

            // The label advances only after all groups of a page are done, so every log line of
            // the next page carries the next number.
            bundle++;
            bundleName = "[Bundle " + bundle + "] ";

            // Progress counts view rows, not processes. With a total of 250 and pages of 100, 100
            // and 50 rows, it reports 0.4, 0.8 and then 1.0.
            viewResultsIndexed.addAndGet(resultRows.size());
            double progress = (double) viewResultsIndexed.get() / viewResultTotal;
            // Caps the value at 1.0 for the case where more rows are read than the first
            // evaluation's total.
            progress = Math.min(progress, 1.0);
            progressHolder.setProgress(progress);

            // Plain offset paging: each following page re-evaluates the view from the new offset.
            start += bufferSize;
            resultRows = viewEvaluator.evaluate(viewId, start, bufferSize, null, true, false, ViewEvaluatorForceSearchType.DB).getData();
        }

        Instant finishTaskTime = Instant.now();
        // Logged only when every page has been processed; a cancelled run returns before reaching
        // this line.
        log.trace("Indexing total time: " + Duration.between(taskStartTime, finishTaskTime).toMillis() + "ms");
        return new ScheduledTaskResult("", true);
        } finally {
            // Runs on normal completion, on cancellation and on any exception, so the admin
            // context opened above never outlives the call.
            UserContext.deactivate();
        }
    }
}
