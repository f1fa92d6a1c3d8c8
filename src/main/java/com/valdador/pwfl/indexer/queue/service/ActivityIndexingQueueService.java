/*
 * Turns queued indexing requests for workflow activities into activity models, and passes indexing
 * and deletion on to the indexing repositories. convertToActivityModelsSafely groups requests by
 * distinct process and activity id pair. It loads each pair once inside nested Hibernate and Shark
 * transactions and sorts the requests behind that pair into a ConversionResult by outcome. The
 * pending models it yields can then be handed to index. deleteActivities does not depend on
 * conversion and only calls the activity index repository.
 */
package com.valdador.pwfl.indexer.queue.service;

import com.talrarex.util.SharkFunctions;
import com.valdador.pwfl.elastic.ElasticIndexingRequest;
import com.valdador.pwfl.indexer.exception.ElasticConnectionException;
import com.valdador.pwfl.indexer.exception.ElasticRequestException;
import com.valdador.pwfl.indexer.exception.IndexingBatchSizeTooLargeException;
import com.valdador.pwfl.indexer.queue.exceptions.ElasticModelConvertException;
import com.valdador.pwfl.indexer.queue.repository.ActivityIndexingQueueRepository;
import com.valdador.pwfl.indexer.workflow.activity.converter.ActivityConverter;
import com.valdador.pwfl.indexer.workflow.activity.model.ActivityModel;
import com.valdador.pwfl.indexer.workflow.activity.repository.ActivityIndexingRepository;
import com.valdador.pwfl.transaction.support.TransactionWrapper;
import com.valdador.pwfl.util.exception.ServiceException;
import com.valdador.pwfl.workflow.activity.Activity;
import com.valdador.pwfl.workflow.activity.ActivityService;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import static java.util.stream.Collectors.mapping;
import static java.util.stream.Collectors.toSet;

import lombok.extern.slf4j.Slf4j;

import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.api.client.wfmodel.WfActivity;
import org.enhydra.shark.api.client.wfmodel.WfProcess;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Slf4j
@Service
public class ActivityIndexingQueueService {

    @Autowired
    @Qualifier("sharkActivityService")
    private ActivityService sharkActivityService;
    @Autowired
    private ActivityConverter activityConverter;
    @Autowired
    private TransactionWrapper transactionWrapper;
    @Autowired
    private ActivityIndexingQueueRepository activityIndexingQueueRepository;
    @Autowired
    private ActivityIndexingRepository activityIndexingRepository;

    /**
     * Hands the whole list to the queue repository in one call, with the flag fixed to false. The
     * returned set comes straight from the repository, and its declared exceptions, such as an
     * oversized batch, propagate unchanged.
     */
    public Set<String> index(List<ActivityModel> activityModels) throws ElasticConnectionException, IndexingBatchSizeTooLargeException, ElasticRequestException {
        return activityIndexingQueueRepository.index(activityModels, false);
    }

    /**
     * A per-activity conversion failure never throws out of here: each distinct pair is converted
     * once, and every request sharing that pair lands in the same list. Requests with a null
     * process or activity id are dropped by the filter and appear in none of the result lists.
     * Example: requests (p1,a1), (p1,a1), (p1,a2) group to p1 -> {a1, a2}. If a1 converts and a2
     * does not exist, pendingModels holds one model, pendingRequests holds both a1 requests and
     * alreadyInvalidRequests holds the a2 request.
     */
    public ConversionResult<ActivityModel> convertToActivityModelsSafely(List<ElasticIndexingRequest> indexingRequests) {
        // unique pairs of processId & activityId
        final Map<String, Set<String>> processIdToActivitiesToIndex = indexingRequests
                .stream()
                .filter(this::hasNonNullRequiredFields)
                .collect(Collectors.groupingBy(ElasticIndexingRequest::getProcessId, mapping(ElasticIndexingRequest::getActivityId, toSet())));

        // Capacity is the raw request count, which is an upper bound on the number of models
        // because duplicate pairs collapse into one conversion.
        final ConversionResult<ActivityModel> conversionResult = new ConversionResult<>(indexingRequests.size());
        processIdToActivitiesToIndex.forEach((processId, activityIds) -> {
            for (String activityId : activityIds) {
                // Rescans the full request list for every pair, so cost grows with pairs times
                // requests. The rescan is what brings back the duplicate requests that the
                // grouping collapsed.
                final List<ElasticIndexingRequest> currentIndexingRequests = indexingRequests.stream()
                        .filter(indexingRequest -> matchesIds(indexingRequest, processId, activityId))
                        .collect(Collectors.toList());

                try {
                    final Optional<ActivityModel> activityModel = convertActivityToModel(processId, activityId);
                    if (activityModel.isPresent()) {
                        conversionResult.getPendingModels().add(activityModel.get());
                        conversionResult.getPendingRequests().addAll(currentIndexingRequests);
                    } else {
                        // An empty result means the process or activity is missing, a lookup or
                        // the converter gave null, or an IllegalStateException escaped; these
                        // requests are kept apart from failedToConvertRequests.
                        conversionResult.getAlreadyInvalidRequests().addAll(currentIndexingRequests);
                    }
                } catch (ElasticModelConvertException e) {
                    // The exception is passed as the last argument, so SLF4J logs its stack trace
                    // besides filling the placeholder.
                    log.warn("Error occurred on converting activity [{}] to elastic model", activityId, e);
                    conversionResult.getFailedToConvertRequests().addAll(currentIndexingRequests);
                }
            }
        });
        return conversionResult;
    }

    private boolean hasNonNullRequiredFields(ElasticIndexingRequest indexingRequest) {
        return indexingRequest.getProcessId() != null && indexingRequest.getActivityId() != null;
    }

    private boolean matchesIds(ElasticIndexingRequest indexingRequest, String processId, String activityId) {
        return processId.equals(indexingRequest.getProcessId()) && activityId.equals(indexingRequest.getActivityId());
    }

    /**
     * Returns empty when the process or activity does not exist, when the service or the converter
     * returns null, or when an IllegalStateException escapes the transactions. Any other exception
     * is wrapped in ElasticModelConvertException, which makes the caller record the requests as
     * failed.
     */
    private Optional<ActivityModel> convertActivityToModel(String processId, String activityId) throws ElasticModelConvertException {
        try {
            return transactionWrapper.doInNewHibernateTransaction(session ->
                    transactionWrapper.doInSharkTransaction(sharkTx -> {
                        // Existence is checked first, in the same Shark transaction, so a missing
                        // process or activity yields empty and never reaches getActivity.
                        if (!exists(sharkTx, processId, activityId)) {
                            return Optional.empty();
                        }
                        final Activity activity = sharkActivityService.getActivity(processId, activityId, new String[] {"assignments", "process", "processDefinition"});
                        if (activity == null) {
                            return Optional.empty();
                        }
                        // Conversion runs while both transactions are still open, so anything the
                        // converter reads from the activity is read inside them.
                        final ActivityModel activityModel = activityConverter.convert(activity);
                        return Optional.ofNullable(activityModel);
                    }, true), true);
        } catch (IllegalStateException e) {
            return Optional.empty();
        } catch (Exception e) {
            throw new ElasticModelConvertException(String.format("Failed to convert to activity model [%s]", activityId), e);
        }
    }

    /**
     * Checks the process before the activity and stops at the first null. Any exception from
     * either lookup becomes a ServiceException naming the activity id, which then leaves the
     * transaction callback.
     */
    private boolean exists(SharkTransaction sharkTx, String processId, String activityId) {
        try {
            WfProcess wfProcess = SharkFunctions.getWfProcess(sharkTx, processId);
            if (wfProcess == null) {
                return false;
            }
            WfActivity wfActivity = SharkFunctions.getWfActivity(sharkTx, processId, activityId);
            return wfActivity != null;
        } catch (Exception e) {
            throw new ServiceException(String.format("Failed to check if activity [%s] exists", activityId), e);
        }
    }

    /**
     * Lowercases every id into a new list, so mixed-case ids reach the repository in lowercase and
     * the caller's list is left unchanged. A null id throws NullPointerException before anything
     * is deleted.
     */
    public void deleteActivities(List<String> activityIds) throws ElasticConnectionException, ElasticRequestException {
        activityIds = activityIds.stream()
                .map(String::toLowerCase)
                .collect(Collectors.toList());
        activityIndexingRepository.deleteByActivityIds(activityIds);
    }
}
