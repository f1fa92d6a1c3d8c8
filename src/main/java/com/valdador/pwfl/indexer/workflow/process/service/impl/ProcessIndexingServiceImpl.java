/*
 * Entry point for process indexing requests, and every method does nothing unless
 * elasticConfig.isEnabled() is true. Asynchronous requests either go to the ElasticQueueService
 * queue or are attached to a shark transaction as a synchronization. Synchronous requests go to
 * ProcessSyncIndexingService with waitFor set to true when the ELASTIC_ENABLED system parameter is
 * on, and fall back to the queue when it is off.
 */
package com.valdador.pwfl.indexer.workflow.process.service.impl;

import com.valdador.pwfl.administration.configuration.DefinedSystemParameter;
import com.valdador.pwfl.administration.configuration.SystemProperties;
import com.valdador.pwfl.elastic.service.ElasticQueueService;
import com.valdador.pwfl.indexer.client.config.ElasticConfig;
import com.valdador.pwfl.indexer.queue.util.ElasticProcessIndexesSynchronization;
import com.valdador.pwfl.indexer.workflow.process.scheduler.service.ProcessSyncIndexingService;
import com.valdador.pwfl.transaction.ExtendedSharkTransaction;
import com.valdador.pwfl.transaction.support.SharkTransactionInternalUtils;
import com.valdador.pwfl.workflow.process.indexer.ProcessIndexingService;

import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.enhydra.shark.api.SharkTransaction;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Slf4j
@Service
public class ProcessIndexingServiceImpl implements ProcessIndexingService {

    @Autowired
    private ProcessSyncIndexingService processSyncIndexingService;
    @Autowired
    private ElasticQueueService elasticQueueService;
    @Autowired
    private ElasticConfig elasticConfig;

    public void indexAsync(String processId) {
        indexAsync(processId, false);
    }

    /**
     * Only the process id is queued; forceSharkService is not passed on by this path.
     */
    public void indexAsync(String processId, boolean forceSharkService) {
        if (!elasticConfig.isEnabled()) {
            return;
        }

        elasticQueueService.addProcessIndexingRequestToQueue(processId);
    }

    public void appendIndexAsync(SharkTransaction sharkTransaction, String processId) {
        appendIndexAsync(sharkTransaction, processId, false);
    }

    public void appendIndexAsync(SharkTransaction sharkTransaction, String processId, boolean forceSharkService) {
        if (!elasticConfig.isEnabled()) {
            return;
        }

        // The caller's transaction is viewed as an ExtendedSharkTransaction so a synchronization
        // can be registered on it. The synchronization receives both the id and the flag.
        ExtendedSharkTransaction extendedSharkTransaction = SharkTransactionInternalUtils.getAsExtendedSharkTransaction(sharkTransaction);

        log.info("Appending elastic process indexes synchronization on processId [{}] with forceSharkService [{}] to shark transaction", processId, forceSharkService);
        ElasticProcessIndexesSynchronization synchronization = new ElasticProcessIndexesSynchronization(processId, forceSharkService);
        extendedSharkTransaction.addTransactionSynchronization(synchronization);
    }

    @Override
    public void indexSync(String processId, boolean forceSharkService) {
        if (!elasticConfig.isEnabled()) {
            return;
        }

        if (!SystemProperties.getBoolean(DefinedSystemParameter.ELASTIC_ENABLED)) {
            indexAsync(processId, forceSharkService);
        } else {
            processSyncIndexingService.index(processId, forceSharkService, true);
        }
    }

    @Override
    public void indexSync(List<String> processIds, boolean forceSharkService) {
        if (!elasticConfig.isEnabled()) {
            return;
        }

        if (!SystemProperties.getBoolean(DefinedSystemParameter.ELASTIC_ENABLED)) {
            // The whole list is queued in one call, without forceSharkService.
            elasticQueueService.addProcessIndexingRequestToQueue(processIds);
        } else {
            processSyncIndexingService.index(processIds, forceSharkService, true);
        }
    }

    @Override
    public void deleteWithActivitiesSync(List<String> processIds) {
        if (!elasticConfig.isEnabled()) {
            return;
        }

        processSyncIndexingService.deleteWithActivities(processIds);
    }
}
