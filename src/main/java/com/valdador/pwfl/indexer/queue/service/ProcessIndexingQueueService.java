/*
 * Turns queued indexing requests for workflow processes into process models, and passes indexing
 * and deletion on to the repositories. convertToProcessModelsSafely loads each distinct process id
 * once inside nested Hibernate and Shark transactions. It then sorts all requests for that id into
 * a ConversionResult by outcome. index and deleteWithActivities delegate directly;
 * deleteWithActivities clears both the process entries and the activity entries for the given
 * process ids.
 */
package com.valdador.pwfl.indexer.queue.service;

import com.valdador.pwfl.elastic.ElasticIndexingRequest;
import com.valdador.pwfl.indexer.exception.ElasticConnectionException;
import com.valdador.pwfl.indexer.exception.ElasticRequestException;
import com.valdador.pwfl.indexer.exception.IndexingBatchSizeTooLargeException;
import com.valdador.pwfl.indexer.queue.exceptions.ElasticModelConvertException;
import com.valdador.pwfl.indexer.queue.repository.ActivityIndexingQueueRepository;
import com.valdador.pwfl.indexer.queue.repository.ProcessIndexingQueueRepository;
import com.valdador.pwfl.indexer.workflow.process.converter.ProcessConverter;
import com.valdador.pwfl.indexer.workflow.process.model.ProcessModel;
import com.valdador.pwfl.transaction.support.TransactionWrapper;
import com.valdador.pwfl.workflow.process.Process;
import com.valdador.pwfl.workflow.process.ProcessService;

import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Slf4j
@Service
public class ProcessIndexingQueueService {

    @Autowired
    @Qualifier("sharkProcessService")
    private ProcessService sharkProcessService;
    @Autowired
    private ProcessConverter processConverter;
    @Autowired
    private ProcessIndexingQueueRepository processIndexingQueueRepository;
    @Autowired
    private ActivityIndexingQueueRepository activityIndexingQueueRepository;
    @Autowired
    private TransactionWrapper transactionWrapper;

    /**
     * Hands the whole list to the process queue repository in one call, with the flag fixed to
     * false; repository exceptions propagate unchanged.
     */
    public Set<String> index(List<ProcessModel> processModels) throws ElasticConnectionException, IndexingBatchSizeTooLargeException, ElasticRequestException {
        return processIndexingQueueRepository.index(processModels, false);
    }

    /**
     * Requests with a null process id are dropped and appear in no result list. The activity id on
     * a request is ignored, so all requests for one process share one conversion. Example:
     * requests (p1,a1), (p1,a2), (p2,a3) yield two lookups. If p1 converts and p2 throws,
     * pendingRequests gets both p1 requests and failedToConvertRequests gets the p2 request.
     */
    public ConversionResult<ProcessModel> convertToProcessModelsSafely(List<ElasticIndexingRequest> indexingRequests) {
        // unique processIds
        final List<String> distinctProcessIds = indexingRequests
                .stream()
                .map(ElasticIndexingRequest::getProcessId)
                .distinct()
                .filter(Objects::nonNull)
                .collect(Collectors.toList());

        // Presized to the number of distinct ids, which is also the most models this call can add.
        final ConversionResult<ProcessModel> conversionResult = new ConversionResult<>(distinctProcessIds.size());
        for (String distinctProcessId : distinctProcessIds) {
            // Each id rescans the full request list, so cost grows with ids times requests.
            final List<ElasticIndexingRequest> currentIndexingRequests = indexingRequests.stream()
                    .filter(indexingRequest -> distinctProcessId.equals(indexingRequest.getProcessId()))
                    .collect(Collectors.toList());
            try {
                final Optional<ProcessModel> processModel = convertProcessToModel(distinctProcessId);
                if (processModel.isPresent()) {
                    conversionResult.getPendingModels().add(processModel.get());
                    conversionResult.getPendingRequests().addAll(currentIndexingRequests);
                } else {
                    conversionResult.getAlreadyInvalidRequests().addAll(currentIndexingRequests);
                }
            } catch (ElasticModelConvertException e) {
                log.warn("Error occurred on converting process [{}] to elastic model", distinctProcessId, e);
                conversionResult.getFailedToConvertRequests().addAll(currentIndexingRequests);
            }
        }
        return conversionResult;
    }

    /**
     * Unlike the activity conversion, there is no separate IllegalStateException branch: every
     * exception becomes ElasticModelConvertException and the requests count as failed. Only a null
     * process or a null model gives empty.
     */
    private Optional<ProcessModel> convertProcessToModel(String processId) throws ElasticModelConvertException {
        try {
            return transactionWrapper.doInNewHibernateTransaction(session ->
                    transactionWrapper.doInSharkTransaction(sharkTx -> {
                        final Process process = sharkProcessService.getProcess(processId, new String[] {"processDefinition"});
                        if (process == null) {
                            return Optional.empty();
                        }
                        final ProcessModel processModel = processConverter.convert(process);
                        return Optional.ofNullable(processModel);
                    }, true), true);
        } catch (Exception e) {
            throw new ElasticModelConvertException(String.format("Failed to convert to process model [%s]", processId), e);
        }
    }

    /**
     * Lowercases the ids into a new list, then deletes process entries before activity entries. If
     * the first delete throws, the second is not attempted, and a null id throws
     * NullPointerException before either delete.
     */
    public void deleteWithActivities(List<String> processIds) throws ElasticConnectionException, ElasticRequestException {
        processIds = processIds.stream()
                .map(String::toLowerCase)
                .collect(Collectors.toList());
        processIndexingQueueRepository.deleteByProcessIds(processIds);
        activityIndexingQueueRepository.deleteByProcessIds(processIds);
    }
}
