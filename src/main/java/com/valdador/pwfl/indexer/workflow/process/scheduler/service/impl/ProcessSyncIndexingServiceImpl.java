/*
 * Indexes process documents into Elasticsearch directly instead of through the queue. Each write
 * is wrapped in an IndexingTransaction from ElasticQueueService and committed only after the
 * repository call returns. Both index overloads first turn ids into ProcessModel objects through
 * getProcessModel, which reads from processService and can fall back to sharkProcessService.
 * Elastic failures during the write are caught and logged as warnings, so callers never see them.
 * Deletion removes process documents and then activity documents for the same lowercased ids in
 * one transaction.
 */
package com.valdador.pwfl.indexer.workflow.process.scheduler.service.impl;

import com.valdador.pwfl.elastic.service.ElasticQueueService;
import com.valdador.pwfl.elastic.service.IndexingTransaction;
import com.valdador.pwfl.indexer.exception.ElasticConnectionException;
import com.valdador.pwfl.indexer.exception.ElasticRequestException;
import com.valdador.pwfl.indexer.exception.IndexingBatchSizeTooLargeException;
import com.valdador.pwfl.indexer.workflow.activity.repository.ActivityIndexingRepository;
import com.valdador.pwfl.indexer.workflow.process.converter.ProcessConverter;
import com.valdador.pwfl.indexer.workflow.process.model.ProcessModel;
import com.valdador.pwfl.indexer.workflow.process.repository.ProcessIndexingRepository;
import com.valdador.pwfl.indexer.workflow.process.scheduler.service.ProcessSyncIndexingService;
import com.valdador.pwfl.util.exception.ServiceException;
import com.valdador.pwfl.workflow.process.Process;
import com.valdador.pwfl.workflow.process.ProcessService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Slf4j
@Service
public class ProcessSyncIndexingServiceImpl implements ProcessSyncIndexingService {

    /**
     * Primary source of processes, queried first by getProcessModel on every lookup.
     */
    @Autowired
    @Qualifier("processService")
    private ProcessService processService;
    /**
     * Second source, used when the primary returns null or when the caller forces it.
     */
    @Autowired
    @Qualifier("sharkProcessService")
    private ProcessService sharkProcessService;
    @Autowired
    private ProcessConverter processConverter;
    @Autowired
    private ProcessIndexingRepository processIndexingRepository;
    @Autowired
    private ActivityIndexingRepository activityIndexingRepository;
    @Autowired
    private ElasticQueueService elasticQueueService;

    @Override
    public void index(String processId, boolean forceSharkService, boolean waitFor) {
        // A process that cannot be found or loaded returns here before any transaction is opened.
        ProcessModel processModel = getProcessModel(processId, forceSharkService);
        if (processModel == null) {
            return;
        }

        // The transaction is keyed by the process id and closed by try-with-resources on every
        // path. Commit is reached only if the index call does not throw.
        try (IndexingTransaction tx = elasticQueueService.startIndexingProcess(processId)) {
            processIndexingRepository.index(Collections.singletonList(processModel), waitFor);
            tx.commit();
        } catch (ElasticConnectionException e) {
            log.warn("Elastic connection error occurred while trying to index [processId={}, forceSharkService={}, waitFor={}], adding it to async queue", processId, forceSharkService, waitFor, e);
        } catch (IndexingBatchSizeTooLargeException e) {
            log.warn("Elastic indexing batch size too large error occurred (it shouldn't happen) while trying to index [processId={}, forceSharkService={}, waitFor={}], adding it to async queue", processId, forceSharkService, waitFor, e);
        } catch (ElasticRequestException e) {
            log.warn("Elastic request error occurred while trying to index [processId={}, forceSharkService={}, waitFor={}], adding it to async queue", processId, forceSharkService, waitFor, e);
        }
    }

    @Override
    public void index(List<String> processIds, boolean forceSharkService, boolean waitFor) {
        final List<ProcessModel> processModels = new ArrayList<>();
        // Ids whose process cannot be found are skipped, so processModels may be shorter than
        // processIds, or empty.
        processIds.forEach(processId -> {
            ProcessModel processModel = getProcessModel(processId, forceSharkService);

            if (processModel != null) {
                processModels.add(processModel);
            }
        });

        // The transaction is opened with all requested ids, including any skipped above. For
        // example, ids [a, b] where b is missing index only a's model, under a transaction for [a,
        // b].
        try (IndexingTransaction tx = elasticQueueService.startIndexingProcess(processIds)) {
            processIndexingRepository.index(processModels, waitFor);
            tx.commit();
        } catch (ElasticConnectionException e) {
            log.warn("Elastic connection error occurred while trying to index [processIds={}, forceSharkService={}, waitFor={}], adding it to async queue", processIds, forceSharkService, waitFor, e);
        } catch (IndexingBatchSizeTooLargeException e) {
            log.warn("Elastic indexing batch size too large error occurred (it shouldn't happen) while trying to index [processIds={}, forceSharkService={}, waitFor={}], adding it to async queue", processIds, forceSharkService, waitFor, e);
        } catch (ElasticRequestException e) {
            log.warn("Elastic request error occurred while trying to index [processIds={}, forceSharkService={}, waitFor={}], adding it to async queue", processIds, forceSharkService, waitFor, e);
        }
    }

    /**
     * Resolves a process id to a model. Example: with forceSharkService false and processService
     * returning a process, that process is converted directly. With forceSharkService true,
     * processService is still called, but its result is replaced by the shark service's. Returns
     * null when the shark lookup throws ServiceException or when no process is found.
     */
    private ProcessModel getProcessModel(String processId, boolean forceSharkService) {
        // Only ServiceException from the shark lookup is caught below; anything thrown by this
        // call propagates to the calling index method.
        Process process = processService.getProcess(processId, "processDefinition");
        boolean processNotFound = Objects.isNull(process);

        if (processNotFound || forceSharkService) {
            try {
                process = sharkProcessService.getProcess(processId, "processDefinition");
            } catch (ServiceException e) {
                log.error("Error occurred while obtaining shark process with process id [{}] with forceSharkService [{}], " +
                        "aborting indexing it.", processId, forceSharkService, e);
                return null;
            }
        }

        if (Objects.isNull(process)) {
            log.error("Tried to perform indexing process with process id [{}] with forceSharkService [{}], " +
                    "but none was found, aborting indexing it.", processId, forceSharkService);
            return null;
        }

        return processConverter.convert(process);
    }

    @Override
    public void deleteWithActivities(List<String> processIds) {
        // Starts the deletion transaction with the ids as given, before lowercasing.
        try (IndexingTransaction tx = elasticQueueService.startIndexingProcessDeletion(processIds)) {
            // Both repositories receive lowercased ids, so "Proc_1" becomes "proc_1". After this
            // reassignment the catch blocks log the lowercased list, unless the transaction start
            // itself threw.
            processIds = processIds.stream().map(String::toLowerCase).collect(Collectors.toList());
            processIndexingRepository.deleteByProcessIds(processIds);
            // Activity documents are deleted only after the process delete returns without
            // throwing.
            activityIndexingRepository.deleteByProcessIds(processIds);
            tx.commit();
        } catch (ElasticConnectionException e) {
            log.warn("Elastic connection error occurred while trying to index processes deletion {}, adding it to async queue", processIds, e);
        } catch (ElasticRequestException e) {
            log.warn("Elastic request error occurred while trying to index processes deletion {}, adding it to async queue", processIds, e);
        }
    }

    @Override
    public String updateLogin(String oldLogin, String newLogin) {
        return processIndexingRepository.updateLogin(oldLogin, newLogin);
    }
}
