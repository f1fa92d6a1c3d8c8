/*
 * Rebuilds the Elasticsearch indexes of workflow activities and of the processes they belong to,
 * reading metadata from the workflow database in batches ordered by activity object id. execute
 * checks the configuration, may switch the ELASTIC_ENABLED system parameter off for the run and
 * restores it in a finally block, prepares the cluster through the helper, may delete the existing
 * indexes, and then runs the batch loop. Each batch fetches activity metas after a checkpoint id,
 * gathers the related process, data, deadline and assignment metas, converts them to models and
 * hands them to the async repositories. After each batch the last activity object id is saved as a
 * task parameter so a later run resumes there; a complete run resets it to "0". The logger field
 * is set by execute and read by the private methods, so they depend on execute running first.
 */
package com.valdador.pwfl.indexer.workflow.scheduledtask;

import co.elastic.clients.json.JsonData;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.talrarex.database.dbspecific.NativeDatabase;
import com.talrarex.database.workflow.activities.ActivityAssignmentMeta;
import com.talrarex.database.workflow.activities.ActivityDataMeta;
import com.talrarex.database.workflow.activities.ActivityDeadlineMeta;
import com.talrarex.database.workflow.activities.ActivityMeta;
import com.talrarex.database.workflow.processes.ProcessDataMeta;
import com.talrarex.database.workflow.processes.ProcessMeta;
import com.valdador.pwfl.activity.Categories;
import com.valdador.pwfl.administration.configuration.DefinedSystemParameter;
import com.valdador.pwfl.administration.configuration.SystemParameter;
import com.valdador.pwfl.administration.configuration.SystemParameterService;
import com.valdador.pwfl.administration.scheduledtask.ScheduledTaskDefinitionBuilder;
import com.valdador.pwfl.administration.scheduledtask.ScheduledTaskResult;
import com.valdador.pwfl.administration.scheduledtask.annotation.ScheduledTask;
import com.valdador.pwfl.administration.scheduledtask.context.CancelationHandler;
import com.valdador.pwfl.administration.scheduledtask.context.ProgressHolder;
import com.valdador.pwfl.administration.scheduledtask.context.ScheduledTaskContext;
import com.valdador.pwfl.administration.scheduledtask.info.ScheduledTaskInfoService;
import com.valdador.pwfl.administration.scheduledtask.service.ScheduledTaskService;
import com.valdador.pwfl.component.annotation.Define;
import com.valdador.pwfl.component.annotation.Param;
import com.valdador.pwfl.core.type.Types;
import com.valdador.pwfl.elastic.service.ElasticQueueService;
import com.valdador.pwfl.i18n.MessageHelper;
import com.valdador.pwfl.indexer.client.ElasticClient;
import com.valdador.pwfl.indexer.client.config.ElasticConfig;
import com.valdador.pwfl.indexer.client.util.ElasticUtils;
import com.valdador.pwfl.indexer.model.IndexPrefix;
import com.valdador.pwfl.indexer.workflow.activity.converter.ActivityConverter;
import com.valdador.pwfl.indexer.workflow.activity.model.ActivityModel;
import com.valdador.pwfl.indexer.workflow.activity.repository.ActivityIndexingRepository;
import com.valdador.pwfl.indexer.workflow.finder.WorkflowIndexingMetaFinder;
import com.valdador.pwfl.indexer.workflow.process.converter.ProcessConverter;
import com.valdador.pwfl.indexer.workflow.process.model.ProcessModel;
import com.valdador.pwfl.indexer.workflow.process.repository.ProcessIndexingRepository;
import com.valdador.pwfl.indexer.workflow.scheduledtask.service.AsyncActivityIndexingRepository;
import com.valdador.pwfl.indexer.workflow.scheduledtask.service.AsyncProcessIndexingRepository;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import lombok.SneakyThrows;
import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;

@ScheduledTask
public class IndexProcessesAndActivitiesTask {

    @Autowired
    private ProcessConverter processConverter;
    @Autowired
    private AsyncProcessIndexingRepository asyncProcessIndexingRepository;
    @Autowired
    private ProcessIndexingRepository processIndexingRepository;
    @Autowired
    private ActivityConverter activityConverter;
    @Autowired
    private AsyncActivityIndexingRepository asyncActivityIndexingRepository;
    @Autowired
    private ActivityIndexingRepository activityIndexingRepository;
    @Autowired
    private WorkflowIndexingMetaFinder workflowIndexingMetaFinder;
    @Autowired
    private ElasticClient elasticClient;
    @Autowired
    private ScheduledTaskInfoService scheduledTaskInfoService;
    @Autowired
    private SystemParameterService systemParameterService;
    @Autowired
    private ElasticQueueService elasticQueueService;
    @Autowired
    private ScheduledTaskService scheduledTaskService;
    @Autowired
    private IndexProcessesAndActivitiesHelper indexProcessesAndActivitiesHelper;
    @Autowired
    private ElasticConfig elasticConfig;
    /**
     * Holds the task log passed to the most recent execute call; indexProcessesAndActivitiesFast
     * and deleteIndexes log through it, so it is null until execute has run.
     */
    private Logger logger;

    /**
     * Used both as the declared parameter id and as the key for checkpoint updates, which is how
     * the value saved after each batch comes back as lastIndexedActivityId on the next run.
     */
    public static final String LAST_INDEXED_ACTIVITY_ID_PARAM = "lastIndexedActivityId";

    @Define
    public void definition(ScheduledTaskDefinitionBuilder builder) {
        // Declares eight optional parameters, each closed by its own create(), with a final
        // create() finishing the definition. Defaults: 250 activities per batch, checkpoint 0
        // (start from the first activity), 3 retries, 10 seconds between retries, a 96 hour cap,
        // run-once after success, no index deletion and the system parameter switched off during
        // the run.
        builder
                .id("index-processes-and-activities-task")
                .name("index_processes_and_activities_task_name")
                .description("index_processes_and_activities_task_desc")
                .category(Categories.ELASTICSEARCH)
                .cancelable()
                .parameter()
                .id("batchSize")
                .name("index-processes-and-activities-task_batch_size")
                .description("index-processes-and-activities-task_batch_size_desc")
                .type(Types.INTEGER)
                .defaultValue(250)
                .optional()
                .create()
                .parameter()
                .id(LAST_INDEXED_ACTIVITY_ID_PARAM)
                .name("index-processes-and-activities-task_last_indexed_activity_id")
                .description("index-processes-and-activities-task_last_indexed_activity_id_desc")
                .type(Types.INTEGER)
                .defaultValue(0)
                .optional()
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
                .id("maxIndexingRunningTimeInHours")
                .name("index-processes-and-activities-task_max_indexing_running_time_in_hours")
                .description("index-processes-and-activities-task_max_indexing_running_time_in_hours_desc")
                .type(Types.INTEGER)
                .defaultValue(96)
                .optional()
                .create()
                .parameter()
                .id("deactivateAfterSuccess")
                .name("index-processes-and-activities-task_deactivate_after_success")
                .description("index-processes-and-activities-task_deactivate_after_success_desc")
                .type(Types.BOOLEAN)
                .defaultValue(true)
                .optional()
                .create()
                .parameter()
                .id("deleteIndexes")
                .name("index-processes-and-activities-delete_indexes")
                .description("index-processes-and-activities-delete_indexes_desc")
                .type(Types.BOOLEAN)
                .defaultValue(false)
                .optional()
                .create()
                .parameter()
                .id("elasticDisabledDuringIndexing")
                .name("index-processes-and-activities-elastic_disabled_during_indexing")
                .description("index-processes-and-activities-elastic_disabled_during_indexing_desc")
                .type(Types.BOOLEAN)
                .defaultValue(true)
                .optional()
                .create()
                .create();
    }

    /**
     * Returns a failure result when the task is disabled in properties, canceled or out of time,
     * and a success result with an empty message when every batch has been indexed.
     */
    public ScheduledTaskResult execute(@Param(value = "batchSize") Integer batchSize,
                                       @Param(value = "lastIndexedActivityId") Long lastIndexedActivityId,
                                       @Param(value = "maxRetry") Integer maxRetry,
                                       @Param(value = "waitForRetryTime") Integer waitForRetryTime,
                                       @Param(value = "maxIndexingRunningTimeInHours") Integer maxIndexingRunningTime,
                                       @Param(value = "deactivateAfterSuccess") Boolean deactivateAfterSuccess,
                                       @Param(value = "deleteIndexes") Boolean deleteIndexes,
                                       @Param(value = "elasticDisabledDuringIndexing") Boolean elasticDisabledDuringIndexing,
                                       ProgressHolder progressHolder,
                                       CancelationHandler cancelationHandler,
                                       Logger taskLog,
                                       ScheduledTaskContext context) {

        // The running time cap in the batch loop is measured from this instant, so time spent on
        // setup and index deletion counts against it.
        Instant taskStartTime = Instant.now();
        this.logger = taskLog;
        // The date and the UUID created below are made once per run and passed to every converter
        // call, so all documents written by one run carry the same pair.
        Date indexingDate = new Date();

        // Returned before the try block, so on this path the system parameter is neither read nor
        // changed.
        if (!elasticConfig.isEnabled()) {
            return new ScheduledTaskResult(MessageHelper.getMessage("elastic_disabled_in_properties_error"), false);
        }

        logger.info("batchSize: " + batchSize);
        logger.info("lastIndexedActivityId: " + lastIndexedActivityId);
        logger.info("maxRetry: " + maxRetry);
        logger.info("waitForRetryTime: " + waitForRetryTime);
        logger.info("maxIndexingRunningTimeInHours: " + maxIndexingRunningTime);
        logger.info("deactivateAfterSuccess: " + deactivateAfterSuccess);
        logger.info("deleteIndexes: " + deleteIndexes);
        logger.info("elasticDisabledDuringIndexing: " + elasticDisabledDuringIndexing);
        String indexingUUID = UUID.randomUUID().toString();

        // Seeded inside the batch loop with the count already indexed before the checkpoint, so
        // progress on a resumed run starts from the earlier run's share instead of zero.
        AtomicInteger activitiesAlreadyIndexed = new AtomicInteger(0);

        // The stored system parameter is read separately from the elasticConfig property checked
        // above; this value decides whether it gets switched off and restored.
        SystemParameter elasticEnabledParam = systemParameterService.getParameter(
                DefinedSystemParameter.ELASTIC_ENABLED.getKey());
        boolean elasticEnabled = elasticEnabledParam.getValueBool();
        // The parameter is switched off only when it was on, and the same condition guards the
        // restore in the finally block below, so a system that had it off before the run keeps it
        // off afterwards.
        if (elasticEnabled && elasticDisabledDuringIndexing) {
            systemParameterService.updateValue("false", elasticEnabledParam);
        }
        try {

        // Clears the client's cached record of which indexes exist, ahead of the index deletion
        // below.
        elasticClient.cleanIndexExistenceCache();
        indexProcessesAndActivitiesHelper.updateShardsParameter();
        indexProcessesAndActivitiesHelper.updateMaxScrollParameter();

        // Acts only when deleteIndexes is true and the checkpoint is 0, so a run resuming from a
        // saved checkpoint keeps the indexes it already filled.
        deleteIndexes(deleteIndexes, lastIndexedActivityId, waitForRetryTime, maxRetry);

        ScheduledTaskResult result = indexProcessesAndActivitiesFast(batchSize, maxRetry, waitForRetryTime, lastIndexedActivityId,
                cancelationHandler, progressHolder, activitiesAlreadyIndexed, indexingUUID, indexingDate, context, maxIndexingRunningTime, taskStartTime);

        // Cancellation and timeout return here, skipping the run-once switch; the finally block
        // still restores the system parameter.
        if (!result.isSuccess()) {
            return result;
        }

        Instant finishTaskTime = Instant.now();
        logger.trace("Indexing total time: " + Duration.between(taskStartTime, finishTaskTime).toMillis() + "ms");
        // Marks the task as run-once only after every batch succeeded.
        if (deactivateAfterSuccess) {
            scheduledTaskService.setRunOnceOnTask(context.getScheduledTaskInfo().getId());
            logger.info("Scheduled task run_once parameter set to true");
        }
        return new ScheduledTaskResult("", true);
        } finally {
            if (elasticEnabled && elasticDisabledDuringIndexing) {
                systemParameterService.updateValue("true", elasticEnabledParam);
            }
        }
    }

    @SneakyThrows
    private ScheduledTaskResult indexProcessesAndActivitiesFast(Integer batchSize, Integer maxRetry, Integer waitForRetryTime, Long lastIndexedActivityId,
                                                                CancelationHandler cancelationHandler, ProgressHolder progressHolder,
                                                                AtomicInteger activitiesAlreadyIndexed, String indexingId, Date indexingDate, ScheduledTaskContext context,
                                                                Integer maxIndexingRunningTime, Instant taskStartTime) {

        String objectIdColumn = StringUtils.lowerCase(NativeDatabase.getSharkObjectIdColumnName());
        String objectVersionColumn = StringUtils.lowerCase(NativeDatabase.getSharkObjectVersionColumnName());
        Long taskId = context.getScheduledTaskInfo().getId();
        // The bundle number labels log lines and finder calls; it starts at 1 and is raised after
        // each finished batch.
        int bundle = 1;
        String bundleName = "[Bundle 1] ";

        logger.info("Started with last indexed activity ID parameter: " + lastIndexedActivityId);

        // Counts only the activities after the checkpoint, and that count is only logged; the
        // count from 0 on the next line is the progress denominator.
        int activitiesSize = workflowIndexingMetaFinder.getActivitiesSize(lastIndexedActivityId, objectIdColumn, bundleName);
        logger.info(activitiesSize + " activities to index");
        int allActivitiesSize = workflowIndexingMetaFinder.getActivitiesSize(0L, objectIdColumn, bundleName);

        // Example: resuming with 1000 activities already indexed out of 5000 and a batch size of
        // 250, progress after the first batch is 1250 / 5000 = 0.25.
        int activitiesAlreadyIndexedSize = workflowIndexingMetaFinder.getActivitiesAlreadyIndexedSize(lastIndexedActivityId, objectIdColumn, bundleName);
        activitiesAlreadyIndexed.addAndGet(activitiesAlreadyIndexedSize);

        // CollectionUtils.isNotEmpty in the loop condition treats a null result the same as an
        // empty list and ends the loop.
        List<ActivityMeta> activityMetas = workflowIndexingMetaFinder.getActivityMetas(batchSize, lastIndexedActivityId, objectIdColumn, objectVersionColumn, bundleName);
        // Still the pre-batch checkpoint while a batch is indexed; it is handed to both async
        // index calls and only moves forward after the batch.
        Long newLastIndexedActivityId = lastIndexedActivityId;

        while (CollectionUtils.isNotEmpty(activityMetas)) {
            if (cancelationHandler.isCanceled()) {
                return new ScheduledTaskResult(MessageHelper.getMessage("index_processes_and_activities_task_canceled"), false);
            }
            // toHours truncates, so with the default of 96 the task stops at the first batch start
            // after 96 full hours have elapsed.
            if (Duration.between(taskStartTime, Instant.now()).toHours() >= maxIndexingRunningTime) {
                logger.info("The maximum indexing time has been exceeded, the task will be stopped");
                Thread.sleep(waitForRetryTime * 1000L);
                return new ScheduledTaskResult(MessageHelper.getMessage("index_processes_and_activities_task_time_exceeded"), false);
            }

            // A new retry descriptor is built for every batch with its counter at 0, and the same
            // instance goes to both the activity and the process index calls.
            IndexProcessesAndActivitiesRetryDto retryDto = IndexProcessesAndActivitiesRetryDto.builder()
                    .retryCounter(0)
                    .maxRetry(maxRetry)
                    .waitForRetryTime(waitForRetryTime)
                    .taskId(taskId)
                    .build();

            Instant bundleStart = Instant.now();

            // Used as range bounds for the helper's data queries, which, like the checkpoint taken
            // from the last element at the end of the loop, assumes the metas come in ascending
            // object id order.
            Long firstActivityObjectId = activityMetas.get(0).getObjectId();
            Long lastActivityObjectId = activityMetas.get(activityMetas.size() - 1).getObjectId();
            List<Long> processObjectIds = activityMetas.stream().map(ActivityMeta::getProcess).distinct().collect(Collectors.toList());
            // Process ids are queried in chunks of 10; for example, 23 distinct processes in a
            // batch give chunks of 10, 10 and 3.
            List<List<Long>> processObjectIdsParts = Lists.partition(processObjectIds, 10);
            Map<Long, ProcessMeta> processMetaMap = new HashMap<>();

            List<ProcessMeta> processMetas = new ArrayList<>();
            // Lambdas can only capture effectively final locals, and bundleName is reassigned at
            // the end of each pass, so the lambda gets a copy.
            String tempBundleName = bundleName;
            processObjectIdsParts.forEach(ids -> processMetas.addAll(workflowIndexingMetaFinder.getProcessMetas(ids, objectIdColumn, objectVersionColumn, tempBundleName)));
            // Keyed by process object id, so a process returned twice keeps only its last meta.
            processMetas.forEach(processMeta -> processMetaMap.put(processMeta.getObjectId(), processMeta));
            Map<Long, List<ProcessDataMeta>> processDataMetaMap = indexProcessesAndActivitiesHelper.prepareProcessDataMeta(processObjectIdsParts, processObjectIds, bundleName);

            List<Long> activityObjectIds = activityMetas.stream()
                    .map(ActivityMeta::getObjectId)
                    .collect(Collectors.toList());
            Map<Long, List<ActivityDataMeta>> activityDataMetaMap = indexProcessesAndActivitiesHelper.prepareActivityDataMeta(activityObjectIds, firstActivityObjectId, lastActivityObjectId, bundleName);
            Map<Long, List<ActivityDeadlineMeta>> activityDeadlineMetaMap = indexProcessesAndActivitiesHelper.prepareActivityDeadlineMeta(activityObjectIds, firstActivityObjectId, lastActivityObjectId, bundleName);
            Map<Long, List<ActivityAssignmentMeta>> activityAssignmentMetaMap = indexProcessesAndActivitiesHelper.prepareActivityAssignmentMeta(activityObjectIds, firstActivityObjectId, lastActivityObjectId, bundleName);

            Instant activityConvertStart = Instant.now();
            List<ActivityModel> convertedActivities = new ArrayList<>();
            for (ActivityMeta activityMeta : activityMetas) {
                List<ActivityDataMeta> activityDataMetas = activityDataMetaMap.get(activityMeta.getObjectId());
                if (activityDataMetas.isEmpty()) {
                    // Fall back to the data of the first earlier activity of the same process that has any
                    List<Long> previousActivitiesIds = workflowIndexingMetaFinder.getPreviousActivitiesObjectIds(activityMeta.getProcess(), objectIdColumn, bundleName);
                    // Runs a data query for each earlier activity of the process until one returns
                    // data; if none does, the activity is converted with an empty data list.
                    for (Long previousActivityId : previousActivitiesIds) {
                        activityDataMetas = workflowIndexingMetaFinder.getActivityDataForBundle(previousActivityId, previousActivityId, bundleName);
                        if (!activityDataMetas.isEmpty()) {
                            break;
                        }
                    }
                }
                ProcessMeta processMeta = processMetaMap.get(activityMeta.getProcess());
                // A skipped activity still advances the checkpoint and the progress count, so a
                // resumed run does not try it again.
                if (processMeta == null) {
                    logger.info("Process of id: " + activityMeta.getProcessId() + " and objectId: " + activityMeta.getProcess()
                            + " was skipped because process meta is null");
                    continue;
                }
                convertedActivities.add(activityConverter.convertFromMeta(activityMeta, processMeta, activityDataMetas,
                        activityDeadlineMetaMap.get(activityMeta.getObjectId()), activityAssignmentMetaMap.get(activityMeta.getObjectId()), indexingId, indexingDate));
            }
            Instant activityConvertFinish = Instant.now();
            logger.trace(bundleName + "Converting activities to elastic models: " + Duration.between(activityConvertStart, activityConvertFinish).toMillis() + "ms");
            logger.info(bundleName + convertedActivities.size() + " activities partition converted");

            Instant activityIndexStart = Instant.now();
            // Activities are indexed before the processes of the same batch.
            asyncActivityIndexingRepository.index(convertedActivities, retryDto, newLastIndexedActivityId);
            Instant activityIndexFinish = Instant.now();
            logger.trace(bundleName + "Indexing activities in elastic: " + Duration.between(activityIndexStart, activityIndexFinish).toMillis() + "ms");
            logger.info(bundleName + convertedActivities.size() + " activities partition indexed");

            Instant processConvertStart = Instant.now();
            // Every process touched by this batch is converted, so a process whose activities span
            // several batches is converted and indexed again in each of them.
            List<ProcessModel> convertedProcesses = processMetaMap.values().stream()
                    .map(process -> processConverter.convertFromMeta(process, processDataMetaMap.get(process.getObjectId()), indexingId, indexingDate))
                    .collect(Collectors.toList());
            Instant processConvertFinish = Instant.now();
            logger.trace(bundleName + "Converting processes to elastic models: " + Duration.between(processConvertStart, processConvertFinish).toMillis() + "ms");
            logger.info(bundleName + convertedProcesses.size() + " processes partition converted");

            Instant processIndexStart = Instant.now();
            asyncProcessIndexingRepository.index(convertedProcesses, retryDto, newLastIndexedActivityId);
            Instant processIndexFinish = Instant.now();
            logger.trace(bundleName + "Indexing processes in elastic: " + Duration.between(processIndexStart, processIndexFinish).toMillis() + "ms");
            logger.info(bundleName + convertedProcesses.size() + " processes partition indexed");

            Instant bundleFinish = Instant.now();
            logger.trace(bundleName + "time: " + Duration.between(bundleStart, bundleFinish).toMillis() + "ms");

            bundle++;
            bundleName = "[Bundle " + bundle + "] ";
            // Both the next fetch and the saved checkpoint use the last object id of this batch,
            // so a run that stops later resumes right after it.
            newLastIndexedActivityId = activityMetas.get(activityMetas.size() - 1).getObjectId();
            scheduledTaskInfoService.updateTaskParameterValue(taskId, LAST_INDEXED_ACTIVITY_ID_PARAM, String.valueOf(newLastIndexedActivityId));

            logger.info("Updated last indexed activity ID parameter: " + newLastIndexedActivityId);
            activitiesAlreadyIndexed.addAndGet(activityMetas.size());
            double progress = (double) activitiesAlreadyIndexed.get() / allActivitiesSize;
            // Capped at 1.0 because the already-indexed count and the total come from separate
            // queries and the count can exceed the total.
            progress = Math.min(progress, 1.0);
            progressHolder.setProgress(progress);
            activityMetas = workflowIndexingMetaFinder.getActivityMetas(batchSize, newLastIndexedActivityId, objectIdColumn, objectVersionColumn, bundleName);
        }

        // Reset only after the last batch, so the next run starts from the first activity and
        // deleteIndexes is allowed to act again.
        scheduledTaskInfoService.updateTaskParameterValue(taskId, LAST_INDEXED_ACTIVITY_ID_PARAM, "0");
        return new ScheduledTaskResult("", true);
    }

    /**
     * Does nothing unless deleting is requested and the checkpoint is 0. The cluster settings
     * changed at the start are set back in the finally block even when a delete call throws.
     */
    @SneakyThrows
    private void deleteIndexes(Boolean deleteIndexes, Long lastIndexedActivityId, Integer waitForRetryTime, Integer maxRetry) {
        if (deleteIndexes && lastIndexedActivityId.equals(0L)) {
            // With action.destructive_requires_name set to false the cluster accepts wildcard
            // index deletion; the read_only_allow_delete block set on the next line stops writes
            // while still allowing deletes.
            elasticClient.updateClusterTransientSettings(ImmutableMap.of("action.destructive_requires_name", JsonData.of(false)));
            elasticClient.updateClusterTransientSettings(ImmutableMap.of("cluster.blocks.read_only_allow_delete", JsonData.of(true)));
            try {
                processIndexingRepository.deleteIndexes();
                activityIndexingRepository.deleteIndexes();
                // Pending indexing requests are removed from the queue service together with the
                // indexes.
                elasticQueueService.deleteAllIndexingRequests();

                int attempt = 0;
                List<String> remainingProcessIndexes;
                List<String> remainingActivityIndexes;

                // Sleeps before each check and gives up after maxRetry checks; with the defaults
                // of 3 and 10 it waits at most 30 seconds. The do-while makes at least one check
                // even when maxRetry is 0.
                do {
                    Thread.sleep(waitForRetryTime * 1000L);
                    attempt++;
                    // The "*" suffix makes the pattern match every process index; the next line
                    // does the same for activity indexes.
                    remainingProcessIndexes = elasticClient.getIndicesByPattern(ElasticUtils.buildIndexName(IndexPrefix.PROCESS, "*"));
                    remainingActivityIndexes = elasticClient.getIndicesByPattern(ElasticUtils.buildIndexName(IndexPrefix.ACTIVITY, "*"));
                    if (!remainingProcessIndexes.isEmpty() || !remainingActivityIndexes.isEmpty()) {
                        logger.warn("Attempt " + attempt + "/" + maxRetry + ": Some indexes have not been deleted yet, waiting...");
                    }
                } while ((!remainingProcessIndexes.isEmpty() || !remainingActivityIndexes.isEmpty()) && attempt < maxRetry);

                // Indexes left behind are only logged; the task goes on to index either way.
                if (remainingProcessIndexes.isEmpty() && remainingActivityIndexes.isEmpty()) {
                    logger.info("All process and activity indexes were successfully deleted");
                } else {
                    logger.warn("Some indexes were not deleted (It may happen that they were created right after being deleted by indexing current processes/activities):");
                    if (!remainingProcessIndexes.isEmpty()) {
                        logger.warn("Remaining process indexes: " + String.join(", ", remainingProcessIndexes));
                    }
                    if (!remainingActivityIndexes.isEmpty()) {
                        logger.warn("Remaining activity indexes: " + String.join(", ", remainingActivityIndexes));
                    }
                }
            } finally {
                // action.destructive_requires_name is always set back to true here, whatever its
                // value was before the run.
                elasticClient.updateClusterTransientSettings(ImmutableMap.of("cluster.blocks.read_only_allow_delete", JsonData.of(false)));
                elasticClient.updateClusterTransientSettings(ImmutableMap.of("action.destructive_requires_name", JsonData.of(true)));
            }
        }
    }
}
