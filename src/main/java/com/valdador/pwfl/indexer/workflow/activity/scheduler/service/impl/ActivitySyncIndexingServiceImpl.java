/*
 * Indexes activities into Elasticsearch synchronously, either one at a time or as a
 * process-to-activities map, and deletes them by id. Each activity is loaded from the primary
 * ActivityService, falling back to the shark-qualified one when it is missing or when the caller
 * forces it, and is then converted to an ActivityModel. Writes run inside an IndexingTransaction
 * from ElasticQueueService that is committed only after the repository call returns. On an Elastic
 * error the exception is logged and try-with-resources closes the transaction uncommitted, so
 * nothing is thrown to the caller.
 */
package com.valdador.pwfl.indexer.workflow.activity.scheduler.service.impl;

import com.valdador.pwfl.elastic.service.ElasticQueueService;
import com.valdador.pwfl.elastic.service.IndexingTransaction;
import com.valdador.pwfl.indexer.exception.ElasticConnectionException;
import com.valdador.pwfl.indexer.exception.ElasticRequestException;
import com.valdador.pwfl.indexer.exception.IndexingBatchSizeTooLargeException;
import com.valdador.pwfl.indexer.workflow.activity.converter.ActivityConverter;
import com.valdador.pwfl.indexer.workflow.activity.model.ActivityModel;
import com.valdador.pwfl.indexer.workflow.activity.repository.ActivityIndexingRepository;
import com.valdador.pwfl.indexer.workflow.activity.scheduler.service.ActivitySyncIndexingService;
import com.valdador.pwfl.util.exception.ServiceException;
import com.valdador.pwfl.workflow.activity.Activity;
import com.valdador.pwfl.workflow.activity.ActivityService;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Slf4j
@Service
public class ActivitySyncIndexingServiceImpl implements ActivitySyncIndexingService {

    /**
     * Two ActivityService beans are injected by qualifier: the primary source, and the shark
     * source, which is used as a fallback or when forced.
     */
    @Autowired
    @Qualifier("activityService")
    private ActivityService activityService;
    @Autowired
    @Qualifier("sharkActivityService")
    private ActivityService sharkActivityService;
    @Autowired
    private ActivityConverter activityConverter;
    @Autowired
    private ActivityIndexingRepository activityIndexingRepository;
    @Autowired
    private ElasticQueueService elasticQueueService;

    @Override
    public void index(String processId, String activityId, boolean forceSharkService, boolean waitFor, boolean checkProcessing) {
        ActivityModel activityModel = getActivityModel(processId, activityId, forceSharkService, checkProcessing);
        // A null model means the lookup failed and was already logged, so no transaction is opened
        // for this activity.
        if (activityModel == null) {
            return;
        }

        // The transaction is opened before the write, and commit is reached only when index
        // returns normally; any caught exception skips it.
        try (IndexingTransaction tx = elasticQueueService.startIndexingActivity(processId, activityId)) {
            activityIndexingRepository.index(Collections.singletonList(activityModel), waitFor);
            tx.commit();
        } catch (ElasticConnectionException e) {
            log.warn("Elastic connection error occurred while trying to index [processId={}, activityId={}, forceSharkService={}, waitFor={}], adding it to async queue",
                    processId, activityId, forceSharkService, waitFor, e);
        } catch (IndexingBatchSizeTooLargeException e) {
            log.warn("Elastic indexing batch size too large error occurred (it shouldn't happen) while trying to index [processId={}, activityId={}, forceSharkService={}, waitFor={}], adding it to async queue",
                    processId, activityId, forceSharkService, waitFor, e);
        } catch (ElasticRequestException e) {
            log.warn("Elastic request error occurred while trying to index [processId={}, activityId={}, forceSharkService={}, waitFor={}], adding it to async queue",
                    processId, activityId, forceSharkService, waitFor, e);
        }

    }

    @Override
    public void index(Map<String, List<String>> activityIds, boolean forceSharkService, boolean waitFor) {
        final List<ActivityModel> activityModels = new ArrayList<>();
        // As in the single-item method, failed lookups are dropped before indexing.
        // Processing checks are always off for batches.
        activityIds.forEach((processId, activityIdList) -> activityIdList.forEach(activityId -> activityModels.add(getActivityModel(processId, activityId, forceSharkService, false))));
        activityModels.removeIf(Objects::isNull);

        // The transaction is keyed by the full requested map, including ids whose lookup returned
        // null; if every lookup failed, index is still called with an empty list.
        try (IndexingTransaction tx = elasticQueueService.startIndexingActivity(activityIds)) {
            activityIndexingRepository.index(activityModels, waitFor);
            tx.commit();
        } catch (ElasticConnectionException e) {
            log.warn("Elastic connection error occurred while trying to index [processToActivitiesMap={}, forceSharkService={}, waitFor={}], adding it to async queue",
                    activityIds, forceSharkService, waitFor, e);
        } catch (IndexingBatchSizeTooLargeException e) {
            log.warn("Elastic indexing batch size too large error occurred (it shouldn't happen) while trying to index [processToActivitiesMap={}, forceSharkService={}, waitFor={}], adding it to async queue",
                    activityIds, forceSharkService, waitFor, e);
        } catch (ElasticRequestException e) {
            log.warn("Elastic request error occurred while trying to index [processToActivitiesMap={}, forceSharkService={}, waitFor={}], adding it to async queue",
                    activityIds, forceSharkService, waitFor, e);
        }
    }

    @Override
    public String updateLogin(String oldLogin, String newLogin) {
        // Delegates to the repository's Painless update and returns its string unchanged.
        return activityIndexingRepository.updateLogin(oldLogin, newLogin);
    }

    private ActivityModel getActivityModel(String processId, String activityId, boolean forceSharkService, boolean checkProcessing) {
        // The primary lookup loads the assignments and process relations; the shark lookup below
        // also loads processDefinition.
        Activity activity = activityService.getActivity(processId, activityId, "assignments", "process");

        // With forceSharkService set, the primary result is discarded even when found, so a
        // ServiceException from the shark service yields null rather than the primary activity.
        if (Objects.isNull(activity) || forceSharkService) {
            try {
                activity = sharkActivityService.getActivity(processId, activityId, "assignments", "process", "processDefinition");
            } catch (ServiceException e) {
                log.error("Error occurred while obtaining shark activity with process id [{}] and activity id [{}] with forceSharkService [{}], aborting indexing it.", processId, activityId, forceSharkService, e);
                return null;
            }
        }
        // Null here means neither service returned an activity.
        if (Objects.isNull(activity)) {
            log.error("Tried to perform indexing activity with process id [{}] and activity id [{}] with forceSharkService [{}], but none was found, aborting indexing it.", processId, activityId, forceSharkService);
            return null;
        }

        // checkProcessing is passed through to the converter unchanged; batch indexing always
        // passes false.
        return activityConverter.convert(activity, checkProcessing);
    }

    @Override
    public void deleteActivities(Map<String, List<String>> processToActivitiesMap) {
        try (IndexingTransaction tx = elasticQueueService.startIndexingActivityDeletion(processToActivitiesMap)) {
            // Activity ids are flattened across processes, so {p1=[a, b], p2=[c]} becomes [a, b,
            // c]; the process keys are used only for the transaction and the log.
            activityIndexingRepository.deleteByActivityIds(processToActivitiesMap.values().stream().flatMap(Collection::stream).collect(Collectors.toList()));
            tx.commit();
        } catch (ElasticConnectionException | ElasticRequestException e) {
            log.warn("Elastic connection error occurred while trying to index activities deletion {}, adding it to async queue",
                    processToActivitiesMap.values(),
                    e);
        }
    }
}
