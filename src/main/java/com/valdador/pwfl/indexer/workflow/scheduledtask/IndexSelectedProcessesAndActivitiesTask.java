/*
 * Runs a cancelable scheduled task that reindexes workflow processes and their activities into
 * Elasticsearch for a chosen list of "package.processDefinition" entries. execute can first delete
 * the existing indexes of those entries. It then handles each valid entry in turn, paging through
 * its activity metadata in batches and loading the matching process, data, deadline and assignment
 * metadata. Each batch is converted to Elastic models and handed to the async repositories,
 * activities first and then processes. One indexing id and date are created per run and passed to
 * every conversion, and progress is reported per entry.
 */
package com.valdador.pwfl.indexer.workflow.scheduledtask;

import co.elastic.clients.elasticsearch._types.ElasticsearchException;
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
import com.valdador.pwfl.administration.scheduledtask.ScheduledTaskDefinitionBuilder;
import com.valdador.pwfl.administration.scheduledtask.ScheduledTaskResult;
import com.valdador.pwfl.administration.scheduledtask.annotation.ScheduledTask;
import com.valdador.pwfl.administration.scheduledtask.annotation.ScheduledTaskScript;
import com.valdador.pwfl.administration.scheduledtask.context.CancelationHandler;
import com.valdador.pwfl.administration.scheduledtask.context.ProgressHolder;
import com.valdador.pwfl.administration.scheduledtask.context.ScheduledTaskContext;
import com.valdador.pwfl.component.annotation.Define;
import com.valdador.pwfl.component.annotation.Param;
import com.valdador.pwfl.core.type.Types;
import com.valdador.pwfl.i18n.MessageHelper;
import com.valdador.pwfl.indexer.client.ElasticClient;
import com.valdador.pwfl.indexer.client.config.ElasticConfig;
import com.valdador.pwfl.indexer.exception.ElasticRequestException;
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
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import lombok.SneakyThrows;
import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;

@ScheduledTask
@ScheduledTaskScript("scripts/index-selected-processes-form.js")
public class IndexSelectedProcessesAndActivitiesTask {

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
    /**
     * Supplies the per-batch data, deadline and assignment maps and the cluster parameter updates
     * used before indexing and deletion.
     */
    @Autowired
    private IndexProcessesAndActivitiesHelper indexProcessesAndActivitiesHelper;

    @Autowired
    private ElasticConfig elasticConfig;

    /**
     * Assigned at the start of execute from the task's own logger; deleteIndexes and
     * indexProcessesAndActivitiesFast read it, so they depend on execute having set it first.
     */
    private Logger log;

    @Define
    public void definition(ScheduledTaskDefinitionBuilder builder) {
        // Declares five parameters: definitions is required, while batchSize (250), maxRetry (3),
        // waitForRetryTime (10) and deleteIndexes (false) are optional with defaults. Each id must
        // match a @Param name in execute, and waitForRetryTime is later read as seconds.
        builder.id("index-selected-processes-and-activities-task")
                .name("index_selected_processes_and_activities_task_name")
                .description("index_selected_processes_and_activities_task_desc")
                .category(Categories.ELASTICSEARCH)
                .cancelable()
                .parameter().id("definitions")
                .name("index-selected-processes-and-activities-task_definitions")
                .description("index-selected-processes-and-activities-task_definitions_desc")
                .type(Types.STRING_ARRAY)
                .create()
                .parameter().id("batchSize")
                    .name("index-processes-and-activities-task_batch_size")
                    .description("index-processes-and-activities-task_batch_size_desc")
                    .type(Types.INTEGER)
                    .defaultValue(250)
                    .optional()
                    .create()
                .parameter().id("maxRetry")
                    .name("index-processes-and-activities-task_max_retry")
                    .description("index-processes-and-activities-task_max_retry_desc")
                    .type(Types.INTEGER)
                    .defaultValue(3)
                    .optional()
                    .create()
                .parameter().id("waitForRetryTime")
                    .name("index-processes-and-activities-task_wait_for_retry_time")
                    .description("index-processes-and-activities-task_wait_for_retry_time_desc")
                    .type(Types.INTEGER)
                    .defaultValue(10)
                    .optional()
                    .create()
                .parameter().id("deleteIndexes")
                    .name("index-processes-and-activities-delete_indexes")
                    .description("index-processes-and-activities-delete_indexes_desc")
                    .type(Types.BOOLEAN)
                    .defaultValue(Boolean.FALSE)
                    .optional()
                    .create()
                .create();
    }

    /**
     * SneakyThrows lets checked exceptions from the helpers, such as the interruption of
     * Thread.sleep, pass up without a throws clause.
     */
    @SneakyThrows
    public ScheduledTaskResult execute(@Param("definitions") String[] definitions,
                                       @Param("batchSize") Integer batchSize,
                                       @Param("maxRetry") Integer maxRetry,
                                       @Param("waitForRetryTime") Integer waitForRetryTime,
                                       @Param("deleteIndexes") Boolean deleteIndexes,
                                       ProgressHolder progressHolder,
                                       CancelationHandler cancelationHandler,
                                       Logger log,
                                       ScheduledTaskContext context) {
        Instant startTime = Instant.now();
        this.log = log;
        // Created once so that every bundle of every entry in this run is converted with the same
        // date, just as indexingUUID below gives them all one id.
        final Date indexingDate = new Date();

        // With Elastic disabled by configuration the task returns before logging its parameters or
        // touching any index.
        if (!this.elasticConfig.isEnabled()) {
            return new ScheduledTaskResult(MessageHelper.getMessage("elastic_disabled_in_properties_error"), true);
        }
        log.info("definitions: " + Arrays.toString(definitions));
        log.info("batchSize: " + batchSize);
        log.info("maxRetry: " + maxRetry);
        log.info("waitForRetryTime: " + waitForRetryTime);
        log.info("deleteIndexes: " + deleteIndexes);

        final String indexingUUID = UUID.randomUUID().toString();

        // Called once per run, ahead of the optional deletion and before any entry is indexed.
        indexProcessesAndActivitiesHelper.updateShardsParameter();
        final List<String> definitionsList = Arrays.stream(definitions).collect(Collectors.toList());
        // Deletion for all listed entries happens up front, so no entry's indexes are removed
        // after another entry has already been reindexed.
        deleteIndexes(definitionsList, deleteIndexes, waitForRetryTime);

        final int definitionsSize = definitionsList.size();
        int currentDefinition = 1;
        for (String definition : definitionsList) {
            // Splits on a literal dot: "sales.order" gives two parts and is indexed, while "sales"
            // or "a.b.c" give one or three and are skipped. Because split drops trailing empty
            // strings, "sales." also yields one part and is skipped.
            final String[] splittedDefinition = definition.split("\\.");
            if (splittedDefinition.length != 2) {
                log.error("Invalid process definition format: " + definition);
                // A skipped entry still advances progress, so with four entries where the second
                // is malformed, progress still goes 0.25, 0.5, 0.75, 1.0.
                progressHolder.setProgress(Math.min(((double) currentDefinition) / definitionsSize, 1));
                currentDefinition++;
                continue;
            }
            ScheduledTaskResult result = indexProcessesAndActivitiesFast(batchSize, maxRetry, waitForRetryTime,
                    cancelationHandler, indexingUUID, indexingDate, context,
                    splittedDefinition[0], splittedDefinition[1]);
            // A canceled or failed entry ends the whole run at once: later entries are not indexed
            // and progress stays at its last value.
            if (!result.isSuccess()) {
                return result;
            }
            // Fraction of entries handled so far, e.g. 2 of 5 gives 0.4; the min bounds the value
            // at 1.
            double progress = ((double) currentDefinition) / definitionsSize;
            progress = Math.min(progress, 1);
            progressHolder.setProgress(progress);
            currentDefinition++;
        }

        Instant endTime = Instant.now();
        log.trace("Indexing total time: " + Duration.between(startTime, endTime).toMillis() + "ms");
        // Reached only when every entry was either indexed or skipped as malformed.
        return new ScheduledTaskResult("", true);
    }

    /**
     * Indexes one process definition batch by batch. Each batch is read from the finder with
     * batchSize, enriched with its process and activity metadata, converted and indexed. The next
     * batch is requested from the last object id of the current one, and the loop ends when the
     * finder returns an empty list or the task is canceled.
     */
    @SneakyThrows
    private ScheduledTaskResult indexProcessesAndActivitiesFast(Integer batchSize, Integer maxRetry, Integer waitForRetryTime,
                                                              CancelationHandler cancelationHandler, String indexingId,
                                                              Date indexingDate, ScheduledTaskContext context, String packageId,
                                                              String processDefId) {
        // Lowercased column names from NativeDatabase, passed to every finder query made for this
        // definition.
        final String objectIdColumn = StringUtils.lowerCase(NativeDatabase.getSharkObjectIdColumnName());
        final String objectVersionColumn = StringUtils.lowerCase(NativeDatabase.getSharkObjectVersionColumnName());
        final Long taskId = context.getScheduledTaskInfo().getId();
        // Batches are numbered from 1; bundleName prefixes the log lines and is passed to each
        // finder and helper call so their output can be matched to a batch.
        int bundle = 1;
        String bundleName = "[Bundle " + bundle + "] ";
        // The first fetch starts from 0; each later fetch passes the last object id of the
        // previous batch instead.
        long i = 0;
        List<ActivityMeta> activityMetas = workflowIndexingMetaFinder.getActivityMetasForDefinition(packageId, processDefId, batchSize, i,
                objectIdColumn, objectVersionColumn, bundleName);
        log.info("Indexing for package: " + packageId + " and proces definition: " + processDefId);
        while (CollectionUtils.isNotEmpty(activityMetas)) {
            // Checked once per batch before any work, so a batch already under way finishes, and
            // batches indexed before the cancel remain in Elastic.
            if (cancelationHandler.isCanceled()) {
                return new ScheduledTaskResult(MessageHelper.getMessage("index_processes_and_activities_task_canceled"), false);
            }
            log.info(activityMetas.size() + " activities to index");
            // A fresh retry setting per batch with the counter at 0, so retries spent on one batch
            // do not count against the next.
            final IndexProcessesAndActivitiesRetryDto retryDto = IndexProcessesAndActivitiesRetryDto.builder()
                    .retryCounter(0)
                    .maxRetry(maxRetry)
                    .waitForRetryTime(waitForRetryTime)
                    .taskId(taskId)
                    .build();
            Instant startTime = Instant.now();
            /* PROCESSES */
            final Long firstActivityObjectId = activityMetas.get(0).getObjectId();
            final Long lastActivityObjectId = activityMetas.get(activityMetas.size() - 1).getObjectId();
            // Several activities of one process share its object id; distinct keeps each process
            // once for the metadata queries.
            final List<Long> processObjectIds = activityMetas.stream()
                    .map(ActivityMeta::getProcess)
                    .distinct()
                    .collect(Collectors.toList());
            // Process ids are queried in groups of 10: e.g. 23 ids give parts of 10, 10 and 3,
            // each a separate getProcessMetas call, and the same parts go to
            // prepareProcessDataMeta.
            final List<List<Long>> processObjectIdsParts = Lists.partition(processObjectIds, 10);
            final Map<Long, ProcessMeta> processMetaMap = new HashMap<>();
            final List<ProcessMeta> processMetas = new ArrayList<>();
            // The copy is needed because the lambda may only capture effectively final variables,
            // and bundleName is reassigned at the end of each loop pass.
            String tempBundleName = bundleName;
            processObjectIdsParts.forEach(ids -> {
                processMetas.addAll(workflowIndexingMetaFinder.getProcessMetas(ids, objectIdColumn, objectVersionColumn, tempBundleName));
            });
            // Keyed by object id so each activity finds its process through getProcess; if an id
            // were returned twice, the later meta would replace the earlier.
            processMetas.forEach(processMeta -> processMetaMap.put(processMeta.getObjectId(), processMeta));
            final Map<Long, List<ProcessDataMeta>> processDataMetaMap = indexProcessesAndActivitiesHelper.prepareProcessDataMeta(
                    processObjectIdsParts, processObjectIds, bundleName);

            /* ACTIVITIES */
            final List<Long> activityObjectIds = activityMetas.stream()
                    .map(ActivityMeta::getObjectId)
                    .collect(Collectors.toList());
            final Map<Long, List<ActivityDataMeta>> activityDataMetaMap =
                    indexProcessesAndActivitiesHelper.prepareActivityDataMetaForDefinition(packageId, processDefId,
                            activityObjectIds, firstActivityObjectId, lastActivityObjectId, objectIdColumn, bundleName);
            final Map<Long, List<ActivityDeadlineMeta>> activityDeadlineMetaMap =
                    indexProcessesAndActivitiesHelper.prepareActivityDeadlineMeta(activityObjectIds,
                            firstActivityObjectId, lastActivityObjectId, bundleName);
            final Map<Long, List<ActivityAssignmentMeta>> activityAssignmentMetaMap =
                    indexProcessesAndActivitiesHelper.prepareActivityAssignmentMeta(activityObjectIds,
                            firstActivityObjectId, lastActivityObjectId, bundleName);

            Instant c1 = Instant.now();
            final List<ActivityModel> convertedActivities = new ArrayList<>();
            for (ActivityMeta activityMeta: activityMetas) {
                List<ActivityDataMeta> activityDataMetas = activityDataMetaMap.get(activityMeta.getObjectId());
                // Each fallback lookup is a separate query made per activity, tried in the order
                // the finder returns the earlier activity ids; if none of them has data, the
                // activity is converted with the empty list.
                if (activityDataMetas.isEmpty()) {
                    // fall back to the data of the first earlier activity of the process that has any
                    List<Long> previousActivitiesIds = workflowIndexingMetaFinder
                            .getPreviousActivitiesObjectIds(activityMeta.getProcess(), objectIdColumn, bundleName);
                    for (Long previousActivityId : previousActivitiesIds) {
                        activityDataMetas = workflowIndexingMetaFinder.getActivityDataForBundle(previousActivityId,
                                previousActivityId, bundleName);
                        if (!activityDataMetas.isEmpty()) {
                            break;
                        }
                    }
                }
                // An activity whose process metadata was not loaded is left out; that process is
                // also absent from processMetaMap, so it is not indexed in this batch either.
                final ProcessMeta processMeta = processMetaMap.get(activityMeta.getProcess());
                if (processMeta == null) {
                    log.info("Process of id: " + activityMeta.getProcessId() + " and objectId: " + activityMeta.getProcess() +
                            " was skipped because process meta is null");
                    continue;
                }
                convertedActivities.add(activityConverter.convertFromMeta(activityMeta,
                        processMeta,
                        activityDataMetas,
                        activityDeadlineMetaMap.get(activityMeta.getObjectId()),
                        activityAssignmentMetaMap.get(activityMeta.getObjectId()),
                        indexingId,
                        indexingDate));
            }
            Instant c2 = Instant.now();
            log.trace(bundleName + "Converting activities to elastic models: " + Duration.between(c1, c2).toMillis() + "ms");
            log.info(bundleName + convertedActivities.size() + " activities partition converted");

            Instant si1 = Instant.now();
            // The batch's activities are sent before its processes, both with the same retry
            // settings.
            asyncActivityIndexingRepository.index(convertedActivities, retryDto, null);
            Instant si2 = Instant.now();
            log.trace(bundleName + "Indexing activities in elastic: " + Duration.between(si1, si2).toMillis() + "ms");
            log.info(bundleName + convertedActivities.size() + " activities partition indexed");

            Instant pc1 = Instant.now();
            // Every process loaded for the batch is converted, so a process whose activities fall
            // into two batches is converted and indexed again in each of them. The order follows
            // the HashMap and is not fixed.
            final List<ProcessModel> convertedProcesses =
                    processMetaMap.values().stream()
                    .map(process -> processConverter.convertFromMeta(process,
                            processDataMetaMap.get(process.getObjectId()),
                            indexingId,
                            indexingDate))
                    .collect(Collectors.toList());
            Instant pc2 = Instant.now();
            log.trace(bundleName + "Converting processes to elastic models: " + Duration.between(pc1, pc2).toMillis() + "ms");
            log.info(bundleName + convertedProcesses.size() + " processes partition converted");

            Instant spi1 = Instant.now();
            // Processes go to the async repository with the retryDto already used for the
            // activities of this batch.
            asyncProcessIndexingRepository.index(convertedProcesses, retryDto, null);
            Instant spi2 = Instant.now();
            log.trace(bundleName + "Indexing processes in elastic: " + Duration.between(spi1, spi2).toMillis() + "ms");
            log.info(bundleName + convertedProcesses.size() + " processes partition indexed");
            Instant endTime = Instant.now();
            log.trace(bundleName + "time: " + Duration.between(startTime, endTime).toMillis() + "ms");

            bundle++;
            bundleName = "[Bundle " + bundle + "] ";
            // Same value as lastActivityObjectId; e.g. a batch of 250 ending at object id 9876
            // makes the next call start from 9876.
            Long newLastIndexedActivityId = activityMetas.get(activityMetas.size() - 1).getObjectId();
            activityMetas = workflowIndexingMetaFinder.getActivityMetasForDefinition(packageId, processDefId,
                    batchSize, newLastIndexedActivityId, objectIdColumn, objectVersionColumn, bundleName);
        }
        // Also reached when the very first fetch is empty, so a definition with no activities
        // indexes nothing and still returns normally.
        return new ScheduledTaskResult("", true);
    }

    /**
     * Runs only when deleteIndexes is true. It sets the Elasticsearch cluster setting
     * action.destructive_requires_name to false, which lets deletions match wildcard patterns such
     * as the "*" passed for activities, and sets it back to true once all entries are handled.
     */
    @SneakyThrows
    private void deleteIndexes(List<String> definitions, Boolean deleteIndexes, Integer waitForRetryTime) {
        if (deleteIndexes) {
            // Applied before the setting change and before any index is deleted.
            indexProcessesAndActivitiesHelper.updateMaxScrollParameter();
            elasticClient.updateClusterTransientSettings(ImmutableMap.of("action.destructive_requires_name", JsonData.of(false)));
            // Uses the same split rule as execute, so the entries skipped here as malformed are
            // also the ones skipped during indexing.
            for (String definition : definitions) {
                final String[] splittedDefinition = definition.split("\\.");
                if (splittedDefinition.length != 2) {
                    log.error("Invalid process definition format: " + definition);
                    continue;
                }
                // Process indexes are deleted before activity indexes; if the process deletion
                // throws, the activity deletion for that entry is not attempted.
                try {
                    processIndexingRepository.deleteIndexes(splittedDefinition[0], splittedDefinition[1]);
                    activityIndexingRepository.deleteIndexes(splittedDefinition[0], splittedDefinition[1], "*");
                } catch (ElasticRequestException e) {
                    // Only a cause of type ElasticsearchException is logged as a warning and the
                    // loop moves on; any other cause ends the task.
                    if (e.getCause() instanceof ElasticsearchException) {
                        // an index that does not exist is reported by Elastic and skipped
                        ElasticsearchException elasticsearchException = (ElasticsearchException) e.getCause();
                        log.warn("Some index does not exists in Elastic: " + elasticsearchException.getMessage());
                    } else {
                        // The setting is restored before this rethrow, because the restore below
                        // is not reached when the task aborts here.
                        elasticClient.updateClusterTransientSettings(ImmutableMap.of("action.destructive_requires_name", JsonData.of(true)));
                        throw e;
                    }
                }
            }
            // Called after all deletions and before the setting is switched back to true.
            elasticClient.cleanIndexExistenceCache();
            elasticClient.updateClusterTransientSettings(ImmutableMap.of("action.destructive_requires_name", JsonData.of(true)));
            // Waits waitForRetryTime seconds before indexing begins; the 1000L makes the product a
            // long, so the default 10 becomes 10,000 ms. No pause happens when deletion is off.
            Thread.sleep(waitForRetryTime * 1000L);
        }
    }
}
