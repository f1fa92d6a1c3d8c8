/*
 * Routes requests to refresh an activity's search-index entry down one of three paths. The first
 * path puts the request on a priority queue. The second registers a synchronization on a Shark
 * transaction, one per activity. The third either indexes at once through
 * ActivitySyncIndexingService or queues instead, depending on a system parameter. Every public
 * method ends up returning without effect when elasticConfig reports indexing disabled. The
 * shorter overloads only fill in defaults: forceSharkService false and priority NORMAL.
 */
package com.valdador.pwfl.indexer.workflow.activity.service.impl;

import com.valdador.pwfl.administration.configuration.DefinedSystemParameter;
import com.valdador.pwfl.administration.configuration.SystemProperties;
import com.valdador.pwfl.elastic.service.ElasticQueueService;
import com.valdador.pwfl.indexer.client.config.ElasticConfig;
import com.valdador.pwfl.indexer.queue.util.ElasticActivityIndexesSynchronization;
import com.valdador.pwfl.indexer.workflow.activity.scheduler.service.ActivitySyncIndexingService;
import com.valdador.pwfl.transaction.ExtendedSharkTransaction;
import com.valdador.pwfl.transaction.support.SharkTransactionInternalUtils;
import com.valdador.pwfl.workflow.activity.Activity;
import com.valdador.pwfl.workflow.activity.ActivityFinder;
import com.valdador.pwfl.workflow.activity.indexer.ActivityIndexingService;
import com.valdador.pwfl.workflow.indexer.ElasticIndexingPriority;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.enhydra.shark.api.SharkTransaction;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Slf4j
@Service
public class ActivityIndexingServiceImpl implements ActivityIndexingService {

    @Autowired
    private ElasticQueueService elasticQueueService;
    @Autowired
    private ActivitySyncIndexingService activitySyncIndexingService;
    @Autowired
    private ActivityFinder activityFinder;
    @Autowired
    private ElasticConfig elasticConfig;

    /**
     * Delegates with forceSharkService false, which in turn picks NORMAL priority.
     */
    public void indexAsync(String processId, String activityId) {
        indexAsync(processId, activityId, false);
    }

    public void indexAsync(String processId, String activityId, boolean forceSharkService) {
        indexAsync(processId, activityId, forceSharkService, ElasticIndexingPriority.NORMAL);
    }

    /**
     * This is the overload the shorter indexAsync variants funnel into, so the enabled check here
     * covers all of them.
     */
    public void indexAsync(String processId, String activityId, boolean forceSharkService, ElasticIndexingPriority priority) {
        if (!elasticConfig.isEnabled()) {
            return;
        }
        // The request is only enqueued here, so the caller returns before any indexing work is
        // done.
        elasticQueueService.addActivityIndexingRequestToQueue(processId, activityId, priority);
    }

    public void appendIndexAsync(SharkTransaction sharkTransaction, String processId, String activityId) {
        appendIndexAsync(sharkTransaction, processId, activityId, false);
    }

    public void appendIndexAsync(SharkTransaction sharkTransaction, String processId, String activityId, boolean forceSharkService) {
        if (!elasticConfig.isEnabled()) {
            return;
        }
        // The plain SharkTransaction is converted first because addTransactionSynchronization is
        // called on the extended type.
        ExtendedSharkTransaction extendedSharkTransaction = SharkTransactionInternalUtils.getAsExtendedSharkTransaction(sharkTransaction);
        log.info("Appending elastic activity indexes synchronization on processId [{}] and activityId [{}] with forceSharkService [{}] to shark transaction", processId, activityId, forceSharkService);
        // Each call registers its own synchronization carrying the ids and flag, so appending the
        // same activity twice registers two.
        ElasticActivityIndexesSynchronization synchronization = new ElasticActivityIndexesSynchronization(processId, activityId, forceSharkService);
        extendedSharkTransaction.addTransactionSynchronization(synchronization);
    }

    public void appendIndexAllActivitiesAsync(SharkTransaction sharkTransaction, String processId, boolean forceSharkService) {
        if (!elasticConfig.isEnabled()) {
            return;
        }
        // Activity ids are looked up once, at append time, so the list reflects what the finder
        // returns now. For example, three activities add three synchronizations, and no activities
        // add none.
        List<String> activityIds = activityFinder.findByProcessId(processId).stream().map(Activity::getActivityId).collect(Collectors.toList());
        for (String activityId : activityIds) {
            appendIndexAsync(sharkTransaction, processId, activityId, forceSharkService);
        }
    }

    @Override
    public void indexSync(String processId, String activityId, boolean forceSharkService, boolean checkProcessing) {
        if (!elasticConfig.isEnabled()) {
            return;
        }
        // Beyond the elasticConfig gate, the ELASTIC_ENABLED system parameter decides the path.
        // When it is false, the request is queued at NORMAL priority instead of being indexed
        // immediately.
        if (!SystemProperties.getBoolean(DefinedSystemParameter.ELASTIC_ENABLED)) {
            elasticQueueService.addActivityIndexingRequestToQueue(processId, activityId, ElasticIndexingPriority.NORMAL);
        } else {
            activitySyncIndexingService.index(processId, activityId, forceSharkService, true, checkProcessing);
        }
    }

    @Override
    public void indexSync(Map<String, List<String>> activityIds, boolean forceSharkService) {
        if (!elasticConfig.isEnabled()) {
            return;
        }
        // The same parameter check as the single-activity overload applies. Either way, the whole
        // map is passed on in one call rather than entry by entry.
        if (!SystemProperties.getBoolean(DefinedSystemParameter.ELASTIC_ENABLED)) {
            elasticQueueService.addActivityIndexingRequestToQueue(activityIds, ElasticIndexingPriority.NORMAL);
        } else {
            activitySyncIndexingService.index(activityIds, forceSharkService, true);
        }
    }
}
