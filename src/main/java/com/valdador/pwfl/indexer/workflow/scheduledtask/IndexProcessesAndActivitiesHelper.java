/*
 * Turns workflow metadata rows, fetched in bulk through WorkflowIndexingMetaFinder, into maps
 * keyed by process or activity object id, and adjusts two Elasticsearch cluster persistent
 * settings through ProcessIndexingRepository. Each prepare method fetches its rows first, then
 * builds the map by scanning the whole fetched list once per key. It logs the time of that
 * grouping step to both the class logger and the scheduled-task history logger. The plain variants
 * take their keys from a given id list, and the ForView variants take them from the object ids of
 * given metas. The two update methods only write a setting when it is missing or below the
 * required value.
 */
package com.valdador.pwfl.indexer.workflow.scheduledtask;

import co.elastic.clients.json.JsonData;

import com.google.common.collect.ImmutableMap;
import com.talrarex.database.workflow.activities.ActivityAssignmentMeta;
import com.talrarex.database.workflow.activities.ActivityDataMeta;
import com.talrarex.database.workflow.activities.ActivityDeadlineMeta;
import com.talrarex.database.workflow.activities.ActivityMeta;
import com.talrarex.database.workflow.processes.ProcessDataMeta;
import com.talrarex.database.workflow.processes.ProcessMeta;
import com.valdador.pwfl.administration.scheduledtask.logging.ScheduledTaskLoggerFactory;
import com.valdador.pwfl.indexer.workflow.finder.WorkflowIndexingMetaFinder;
import com.valdador.pwfl.indexer.workflow.process.repository.ProcessIndexingRepository;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.slf4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
@Slf4j
public class IndexProcessesAndActivitiesHelper {

    /**
     * Stands in for cluster.max_shards_per_node when the cluster returns no persistent value for
     * it.
     */
    private static final Long MAX_SHARDS_PARAM_DEFAULT_VALUE = 1000L;
    /**
     * Lower bound enforced for search.max_open_scroll_context, and also the value written when
     * that bound is not met.
     */
    private static final Long MAX_OPEN_SCROLL_DEFAULT_VALUE = 10000L;
    /**
     * History logger for the scheduled task; every timing and update message is written here as
     * well as to the class logger.
     */
    private final Logger taskLog = ScheduledTaskLoggerFactory.getHistoryLogger();

    @Autowired
    private WorkflowIndexingMetaFinder workflowIndexingMetaFinder;

    @Autowired
    private ProcessIndexingRepository processIndexingRepository;


    /**
     * processObjectIdsParts only drives the fetch, with one finder call per part, while
     * processObjectIds alone decides the map keys. A listed id with no rows maps to an empty list,
     * and fetched rows whose process is not listed are dropped. A repeated id just puts the same
     * list again.
     */
    public Map<Long, List<ProcessDataMeta>> prepareProcessDataMeta(List<List<Long>> processObjectIdsParts, List<Long> processObjectIds, String bundleName) {
        List<ProcessDataMeta> processDataMetas = new ArrayList<>();

        processObjectIdsParts.forEach(ids -> processDataMetas.addAll(workflowIndexingMetaFinder.getProcessDatas(ids, bundleName)));

        // The clock starts after the fetch, so the logged milliseconds cover only the in-memory
        // grouping.
        Instant start = Instant.now();
        Map<Long, List<ProcessDataMeta>> processDataMetaMap = new HashMap<>();
        // Each id scans every fetched row, so the cost grows as ids times rows; 500 ids over 10000
        // rows means 5,000,000 comparisons.
        processObjectIds.forEach(processObjectId ->
            processDataMetaMap.put(processObjectId, processDataMetas.stream().filter(meta -> meta.getProcess().equals(processObjectId)).collect(Collectors.toList()))
        );
        Instant finish = Instant.now();
        log.trace(bundleName + "prepareProcessDataMeta: " + Duration.between(start, finish).toMillis() + "ms");
        taskLog.trace(bundleName + "prepareProcessDataMeta: " + Duration.between(start, finish).toMillis() + "ms");

        return processDataMetaMap;
    }

    /**
     * processIds and objectIdColumn go only to the finder, and the keys are the object ids of
     * processMetas. Collectors.toMap throws IllegalStateException if two metas share an object id,
     * whereas the HashMap variants overwrite silently.
     */
    public Map<Long, List<ProcessDataMeta>> prepareProcessDataMetaForView(List<ProcessMeta> processMetas, List<String> processIds, String objectIdColumn, String bundleName) {
        List<ProcessDataMeta> processDataMetas = workflowIndexingMetaFinder.getProcessDatasByIds(processIds, objectIdColumn, bundleName);
        Instant start = Instant.now();
        Map<Long, List<ProcessDataMeta>> processDataMetasMap = processMetas.stream()
                .map(ProcessMeta::getObjectId)
                .collect(Collectors.toMap(
                        Function.identity(),
                        processObjectId -> processDataMetas.stream()
                                .filter(meta -> meta.getProcess().equals(processObjectId))
                                .collect(Collectors.toList())
                        )
                );
        Instant finish = Instant.now();
        log.trace(bundleName + "prepareProcessDataMetaForView: " + Duration.between(start, finish).toMillis() + "ms");
        taskLog.trace(bundleName + "prepareProcessDataMetaForView: " + Duration.between(start, finish).toMillis() + "ms");

        return processDataMetasMap;
    }

    /**
     * Rows are fetched once for the span given by firstActivityObjectId and lastActivityObjectId,
     * then matched on getActivity against each id in activityObjectIds. Ids without rows get empty
     * lists, and rows for unlisted activities are dropped.
     */
    public Map<Long, List<ActivityDataMeta>> prepareActivityDataMeta(List<Long> activityObjectIds, Long firstActivityObjectId, Long lastActivityObjectId, String bundleName) {
        List<ActivityDataMeta> activityDataMetas = workflowIndexingMetaFinder.getActivityDataForBundle(firstActivityObjectId, lastActivityObjectId, bundleName);

        Instant start = Instant.now();
        Map<Long, List<ActivityDataMeta>> activityDataMetaMap = new HashMap<>();
        activityObjectIds.forEach(activityObjectId ->
                activityDataMetaMap.put(activityObjectId, activityDataMetas.stream().filter(meta -> meta.getActivity().equals(activityObjectId)).collect(Collectors.toList()))
        );
        Instant finish = Instant.now();
        log.trace(bundleName + "prepareActivityDataMeta: " + Duration.between(start, finish).toMillis() + "ms");
        taskLog.trace(bundleName + "prepareActivityDataMeta: " + Duration.between(start, finish).toMillis() + "ms");

        return activityDataMetaMap;
    }

    /**
     * Same grouping as prepareActivityDataMeta, but the fetch is also narrowed by packageId,
     * processDefId and objectIdColumn.
     */
    public Map<Long, List<ActivityDataMeta>> prepareActivityDataMetaForDefinition(String packageId, String processDefId, List<Long> activityObjectIds, Long firstActivityObjectId, Long lastActivityObjectId, String objectIdColumn, String bundleName) {
        List<ActivityDataMeta> activityDataMetas = workflowIndexingMetaFinder.getActivityDataForDefinitionBundle(packageId, processDefId, firstActivityObjectId, lastActivityObjectId, objectIdColumn, bundleName);

        Instant start = Instant.now();
        Map<Long, List<ActivityDataMeta>> activityDataMetaMap = new HashMap<>();
        activityObjectIds.forEach(activityObjectId ->
                activityDataMetaMap.put(activityObjectId, activityDataMetas.stream().filter(meta -> meta.getActivity().equals(activityObjectId)).collect(Collectors.toList()))
        );
        Instant finish = Instant.now();
        // The label repeats prepareActivityDataMeta, so these timing lines cannot be told apart
        // from the plain variant's in the logs.
        log.trace(bundleName + "prepareActivityDataMeta: " + Duration.between(start, finish).toMillis() + "ms");
        taskLog.trace(bundleName + "prepareActivityDataMeta: " + Duration.between(start, finish).toMillis() + "ms");

        return activityDataMetaMap;
    }

    /**
     * Keys are the object ids of activityMetas, and activityIds with objectIdColumn only shape the
     * fetch. A repeated object id makes Collectors.toMap throw IllegalStateException.
     */
    public Map<Long, List<ActivityDataMeta>> prepareActivityDataMetaForView(List<ActivityMeta> activityMetas, List<String> activityIds, String objectIdColumn, String bundleName) {
        List<ActivityDataMeta> activityDataMetas = workflowIndexingMetaFinder.getActivityDataForBundleByIds(activityIds, objectIdColumn, bundleName);
        Instant start = Instant.now();
        Map<Long, List<ActivityDataMeta>> activityDataMetasMap = activityMetas.stream()
                .map(ActivityMeta::getObjectId)
                .collect(Collectors.toMap(
                        Function.identity(),
                        activityObjectId -> activityDataMetas.stream()
                                .filter(meta -> meta.getActivity().equals(activityObjectId))
                                .collect(Collectors.toList())
                        )
                );
        Instant finish = Instant.now();
        log.trace(bundleName + "prepareActivityDataMetaForView: " + Duration.between(start, finish).toMillis() + "ms");
        taskLog.trace(bundleName + "prepareActivityDataMetaForView: " + Duration.between(start, finish).toMillis() + "ms");

        return activityDataMetasMap;
    }

    /**
     * Deadline rows are fetched once by activity id span and grouped per listed activity id;
     * unlisted activities are dropped and unmatched ids get empty lists.
     */
    public Map<Long, List<ActivityDeadlineMeta>> prepareActivityDeadlineMeta(List<Long> activityObjectIds, Long firstActivityObjectId, Long lastActivityObjectId, String bundleName) {
        List<ActivityDeadlineMeta> activityDeadlineMetas = workflowIndexingMetaFinder.getDeadlineMetaForBundle(firstActivityObjectId, lastActivityObjectId, bundleName);

        Instant start = Instant.now();
        Map<Long, List<ActivityDeadlineMeta>> activityDeadlineMetaMap = new HashMap<>();
        activityObjectIds.forEach(activityObjectId ->
                activityDeadlineMetaMap.put(activityObjectId, activityDeadlineMetas.stream().filter(meta -> meta.getActivity().equals(activityObjectId)).collect(Collectors.toList()))
        );
        Instant finish = Instant.now();
        log.trace(bundleName + "prepareActivityDeadlineMeta: " + Duration.between(start, finish).toMillis() + "ms");
        taskLog.trace(bundleName + "prepareActivityDeadlineMeta: " + Duration.between(start, finish).toMillis() + "ms");

        return activityDeadlineMetaMap;
    }

    /**
     * Deadline counterpart of prepareActivityDataMetaForView, with keys from activityMetas and the
     * same toMap failure on a repeated object id.
     */
    public Map<Long, List<ActivityDeadlineMeta>> prepareActivityDeadlineMetaForView(List<ActivityMeta> activityMetas, List<String> activityIds, String objectIdColumn, String bundleName) {
        List<ActivityDeadlineMeta> activityDeadlineMetas = workflowIndexingMetaFinder.getDeadlineMetaForBundleByIds(activityIds, objectIdColumn, bundleName);

        Instant start = Instant.now();
        Map<Long, List<ActivityDeadlineMeta>> activityDeadlineMetasMap = activityMetas.stream()
                .map(ActivityMeta::getObjectId)
                .collect(Collectors.toMap(
                                Function.identity(),
                                activityObjectId -> activityDeadlineMetas.stream()
                                        .filter(meta -> meta.getActivity().equals(activityObjectId))
                                        .collect(Collectors.toList())
                        )
                );
        Instant finish = Instant.now();
        log.trace(bundleName + "prepareActivityDeadlineMetaForView: " + Duration.between(start, finish).toMillis() + "ms");
        taskLog.trace(bundleName + "prepareActivityDeadlineMetaForView: " + Duration.between(start, finish).toMillis() + "ms");

        return activityDeadlineMetasMap;
    }

    /**
     * Assignment rows are fetched once by activity id span and grouped per listed activity id,
     * with empty lists for ids that have no rows.
     */
    public Map<Long, List<ActivityAssignmentMeta>> prepareActivityAssignmentMeta(List<Long> activityObjectIds, Long firstActivityObjectId, Long lastActivityObjectId, String bundleName) {
        List<ActivityAssignmentMeta> activityAssignmentMetas = workflowIndexingMetaFinder.getAssignmentMetaForBundle(firstActivityObjectId, lastActivityObjectId, bundleName);

        Instant start = Instant.now();
        Map<Long, List<ActivityAssignmentMeta>> activityAssignmentMetaMap = new HashMap<>();
        activityObjectIds.forEach(activityObjectId ->
                activityAssignmentMetaMap.put(activityObjectId, activityAssignmentMetas.stream().filter(meta -> meta.getActivity().equals(activityObjectId)).collect(Collectors.toList()))
        );
        Instant finish = Instant.now();
        log.trace(bundleName + "prepareActivityAssignmentMeta: " + Duration.between(start, finish).toMillis() + "ms");
        taskLog.trace(bundleName + "prepareActivityAssignmentMeta: " + Duration.between(start, finish).toMillis() + "ms");

        return activityAssignmentMetaMap;
    }

    /**
     * Assignment counterpart of the ForView methods; keys come from activityMetas, and a repeated
     * object id makes toMap throw.
     */
    public Map<Long, List<ActivityAssignmentMeta>> prepareActivityAssignmentMetaForView(List<ActivityMeta> activityMetas, List<String> activityIds, String objectIdColumn, String bundleName) {
        List<ActivityAssignmentMeta> activityAssignmentMetas = workflowIndexingMetaFinder.getAssignmentMetaForBundleByIds(activityIds, objectIdColumn, bundleName);

        Instant start = Instant.now();
        Map<Long, List<ActivityAssignmentMeta>> activityAssignmentMetasMap = activityMetas.stream()
                .map(ActivityMeta::getObjectId)
                .collect(Collectors.toMap(
                                Function.identity(),
                                activityObjectId -> activityAssignmentMetas.stream()
                                        .filter(meta -> meta.getActivity().equals(activityObjectId))
                                        .collect(Collectors.toList())
                        )
                );
        Instant finish = Instant.now();
        log.trace(bundleName + "prepareActivityAssignmentMetaForView: " + Duration.between(start, finish).toMillis() + "ms");
        taskLog.trace(bundleName + "prepareActivityAssignmentMetaForView: " + Duration.between(start, finish).toMillis() + "ms");

        return activityAssignmentMetasMap;
    }

    /**
     * The required shard limit is the finder's minimum plus the shard count reported for Kibana.
     * The cluster setting is only ever raised to meet it, never lowered.
     */
    public void updateShardsParameter() {
        JsonData maxShardsSetting = processIndexingRepository.getClusterPersistentSetting("cluster.max_shards_per_node");
        // A missing persistent setting is treated as 1000 rather than read from the cluster's
        // defaults.
        Long valueFromElastic = maxShardsSetting == null ? MAX_SHARDS_PARAM_DEFAULT_VALUE : maxShardsSetting.to(Long.class);
        Long parameterMinValue = workflowIndexingMetaFinder.getMinimumShardsParameterValue();
        Long kibanaShardsCount = processIndexingRepository.getKibanaShardsCount();

        // Example: current 1000, minimum 900, Kibana 50 needs 950, so nothing is written; with
        // Kibana 150 it needs 1050 and the method goes on.
        if (valueFromElastic >= parameterMinValue + kibanaShardsCount) {
            return;
        }
        // The new value is the minimum plus the Kibana shard count used in the check above, rounded
        // up to the next whole thousand, e.g. a total of 1234 gives 2000 and 3000 stays 3000.
        Long valueToUpdate = (long) (Math.ceil((parameterMinValue + kibanaShardsCount) / 1000.0) * 1000.0);

        // Continuing the example, 1050 rounds up to 2000, which is stored as a persistent setting
        // and therefore outlives a cluster restart.
        processIndexingRepository.updateClusterPersistentSettings(ImmutableMap.of("cluster.max_shards_per_node", JsonData.of(valueToUpdate)));
        log.info("Elastic cluster.max_shards_per_node parameter updated to: " + valueToUpdate);
        taskLog.info("Elastic cluster.max_shards_per_node parameter updated to: " + valueToUpdate);
    }

    /**
     * Makes sure search.max_open_scroll_context is at least 10000. A higher value such as 20000 is
     * left as it is, while a missing or lower value is replaced by 10000.
     */
    public void updateMaxScrollParameter() {
        JsonData maxOpenScroll = processIndexingRepository.getClusterPersistentSetting("search.max_open_scroll_context");

        // The null test comes first, so to() is never called on an absent setting.
        if (maxOpenScroll == null || maxOpenScroll.to(Long.class) < MAX_OPEN_SCROLL_DEFAULT_VALUE) {
            processIndexingRepository.updateClusterPersistentSettings(ImmutableMap.of("search.max_open_scroll_context", JsonData.of(MAX_OPEN_SCROLL_DEFAULT_VALUE)));
        }
    }

}
