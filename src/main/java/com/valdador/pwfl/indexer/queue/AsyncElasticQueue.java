/*
 * Runs a single background reader thread that drains a database queue of indexing requests into
 * Elastic. onSystemConfigured starts it when the ELASTIC experimental feature is on, and
 * awaitQueueReaderTermination stops it. The thread sleeps on queueCheckingMonitor until
 * notifyQueueReader sets shouldReadQueue or ten seconds pass. Each pass then locks one page of
 * requests inside a Hibernate transaction and sends it through deletion, process indexing and
 * activity indexing. Each handled request is updated in the session as indexed or as error, while
 * connection and batch-size failures leave the requests not yet updated as they are. A full page
 * re-arms shouldReadQueue, so the next pass starts without waiting.
 */
package com.valdador.pwfl.indexer.queue;

import com.valdador.pwfl.elastic.ElasticIndexingRequest;
import com.valdador.pwfl.elastic.dao.ElasticIndexingQueueDao;
import com.valdador.pwfl.experimental.Experimental;
import com.valdador.pwfl.experimental.ExperimentalFeature;
import com.valdador.pwfl.indexer.client.config.ElasticConfig;
import com.valdador.pwfl.indexer.exception.ElasticConnectionException;
import com.valdador.pwfl.indexer.exception.IndexingBatchSizeTooLargeException;
import com.valdador.pwfl.indexer.queue.service.ActivityIndexingQueueService;
import com.valdador.pwfl.indexer.queue.service.ConversionResult;
import com.valdador.pwfl.indexer.queue.service.ProcessIndexingQueueService;
import com.valdador.pwfl.indexer.workflow.activity.model.ActivityModel;
import com.valdador.pwfl.indexer.workflow.process.cache.DeletedProcessesCache;
import com.valdador.pwfl.indexer.workflow.process.model.ProcessModel;
import com.valdador.pwfl.transaction.support.TransactionWrapper;

import java.time.Duration;
import java.time.Instant;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.hibernate.Session;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class AsyncElasticQueue {

    private static final Logger log = LoggerFactory.getLogger(AsyncElasticQueue.class);

    /**
     * Upper bound on how long awaitQueueReaderTermination blocks in join; 30 seconds becomes
     * 30,000 ms.
     */
    public static final int AWAIT_TERMINATION_SECONDS = 30;

    /**
     * Longest idle wait; even without a notification the reader makes a pass every 10,000 ms.
     */
    private static final int QUEUE_IDLE_CHECKING_PERIOD_MS = 10_000;
    /**
     * Rows locked per pass, and also the full-page threshold: a page of exactly this size arms
     * another immediate pass.
     */
    private static final int QUEUE_FETCHING_PAGE_SIZE = 250;
    /**
     * Invisible requests are fetched only after more than this many whole minutes since
     * lastInvisibleRequestsCheck.
     */
    private static final long MINIMUM_MINUTES_TO_INDEX_INVISIBLE_REQUESTS = 30;

    @Autowired private ElasticIndexingQueueDao elasticIndexingQueueDao;
    @Autowired private ProcessIndexingQueueService processIndexingQueueService;
    @Autowired private ActivityIndexingQueueService activityIndexingQueueService;
    @Autowired private DeletedProcessesCache deletedProcessesCache;
    @Autowired private ElasticConfig elasticConfig;
    @Autowired private Experimental experimental;
    @Autowired private TransactionWrapper transactionWrapper;

    /**
     * Stays null when the ELASTIC feature is off, so awaitQueueReaderTermination then only logs.
     */
    @Nullable private Thread queueCheckingThread;

    /**
     * Set by notifyQueueReader or by the reader itself and consumed by
     * waitForNotificationOrPeriodicAwakening; every write happens while holding
     * queueCheckingMonitor.
     */
    private volatile boolean shouldReadQueue = false;
    private final Object queueCheckingMonitor = new Object();

    /**
     * Starts at construction, so the first invisible pass comes at least 31 minutes later; the DAO
     * also gets it as the olderThan date for that pass.
     */
    private Instant lastInvisibleRequestsCheck = Instant.now();

    /**
     * Without the ELASTIC feature no reader is started and this class never reads the queue.
     */
    public void onSystemConfigured() {
        if (experimental.hasFeature(ExperimentalFeature.ELASTIC)) {
            queueCheckingThread = new Thread(this::runQueueReadingThread, "AsyncElasticQueueReaderThread");
            queueCheckingThread.start();
        }
    }

    /**
     * The interrupt makes a blocked wait throw, which ends the reader loop; join waits at most 30
     * seconds, so this can return while a pass is still running.
     */
    public void awaitQueueReaderTermination() {
        if (queueCheckingThread != null) {
            queueCheckingThread.interrupt();
            try {
                log.info("Awaiting queue checking termination");
                queueCheckingThread.join(Duration.ofSeconds(AWAIT_TERMINATION_SECONDS).toMillis());
            } catch (InterruptedException e) {
                log.warn("Current thread has been interrupted while awaiting termination of tasks performing elastic indexing - skipping awaiting anyway", e);
            }
        }

        log.info("Async elastic queue has been closed");
    }

    /**
     * Loops until interrupted: each pass waits, skips when Elastic is reported down, and otherwise
     * reads one page; any other exception is only logged so the thread survives a bad pass.
     */
    private void runQueueReadingThread() {
        while (true) {
            try {
                waitForNotificationOrPeriodicAwakening();

                if (!elasticConfig.isElasticWorks()) {
                    log.warn("Elastic is currently unavailable, awaiting notification from health check ...");
                    // Goes back to waiting, so Elastic is rechecked after the next notification or
                    // 10-second timeout.
                    continue;
                }

                onQueueReadingRequest();
            } catch (InterruptedException e) {
                log.info("AsyncElasticQueueReaderThread has been stopped by interrupt request");
                break;
            } catch (Exception e) {
                log.warn("AsyncElasticQueueReaderThread received unknown exception, continue anyway", e);
            }
        }
    }

    /**
     * Waits until shouldReadQueue is true and re-waits only for the time left. Example: woken
     * early at 4,000 ms, it waits 6,000 ms more; at the deadline it sets the flag itself. Clearing
     * the flag before returning consumes the request, so the next call blocks again.
     */
    private void waitForNotificationOrPeriodicAwakening() throws InterruptedException {
        synchronized (queueCheckingMonitor) {
            long startTime = System.currentTimeMillis();
            while (!shouldReadQueue) {
                long elapsedTime = System.currentTimeMillis() - startTime;
                long remainingTime = QUEUE_IDLE_CHECKING_PERIOD_MS - elapsedTime;
                if (remainingTime > 0) {
                    queueCheckingMonitor.wait(remainingTime);
                } else {
                    shouldReadQueue = true;
                }
            }
            shouldReadQueue = false;
        }
    }

    /**
     * Several notifications that arrive before the reader wakes collapse into one pass, since they
     * all set the same flag.
     */
    public void notifyQueueReader() {
        synchronized (queueCheckingMonitor) {
            shouldReadQueue = true;
            queueCheckingMonitor.notifyAll();
        }
    }

    private void onQueueReadingRequest() {
        transactionWrapper.doInHibernateTransaction(session -> {
            // Duration.toMinutes truncates, so 30 min 59 s gives 30 and is not enough; the check
            // turns true from 31 elapsed minutes.
            boolean isInvisibleRequestsCheck = Duration.between(lastInvisibleRequestsCheck, Instant.now())
                .toMinutes() > MINIMUM_MINUTES_TO_INDEX_INVISIBLE_REQUESTS;

            List<ElasticIndexingRequest> lockedIndexingRequests;
            if (isInvisibleRequestsCheck) {
                Date olderThanDate = new Date(lastInvisibleRequestsCheck.toEpochMilli());
                lockedIndexingRequests = elasticIndexingQueueDao.getNextInvisibleIndexingRequestsPageWithLock(QUEUE_FETCHING_PAGE_SIZE, olderThanDate);
            } else {
                lockedIndexingRequests = elasticIndexingQueueDao.getNextVisibleIndexingRequestsPageWithLock(QUEUE_FETCHING_PAGE_SIZE);
            }

            // An empty invisible page resets the timer and ends invisible mode; an empty visible
            // page just waits for the next wake-up.
            if (lockedIndexingRequests.isEmpty()) {
                if (isInvisibleRequestsCheck) {
                    lastInvisibleRequestsCheck = Instant.now();
                }
                return;
            }

            // No notifyAll is needed because the only waiter is this reader thread, so its next
            // wait returns at once; draining continues while pages come back full or invisible
            // mode lasts.
            if (isInvisibleRequestsCheck || lockedIndexingRequests.size() >= QUEUE_FETCHING_PAGE_SIZE) {
                synchronized (queueCheckingMonitor) {
                    shouldReadQueue = true;
                }
            }

            log.info("Found {} {} elastic indexing requests, starting indexing", lockedIndexingRequests.size(),
                isInvisibleRequestsCheck ? "invisible" : "visible");
            try {
                processIndexingRequests(session, lockedIndexingRequests);
                // A full invisible page keeps the timer, so the next pass stays in invisible mode.
                // Example: if pages of 250, 250 and 100 come back, only the third pass resets it.
                if (isInvisibleRequestsCheck && lockedIndexingRequests.size() < QUEUE_FETCHING_PAGE_SIZE) {
                    lastInvisibleRequestsCheck = Instant.now();
                }
            } catch (ElasticConnectionException e) {
                log.warn("Elastic seems unavailable, awaiting notification from health check ...", e);
            } catch (IndexingBatchSizeTooLargeException e) {
                log.error("Received indexing batch size too large error, this should never happen", e);
            }
            log.info("Finished indexing requests");
        });
    }

    /**
     * Requests whose process is in the deleted-processes cache are dropped and left un-updated.
     * Deletion runs first, so the later steps only see requests that are not to be deleted.
     * Process requests, which have no activity id, run before activity requests, and an exception
     * from the process step skips the activity step.
     */
    private void processIndexingRequests(Session session, List<ElasticIndexingRequest> indexingRequests) throws ElasticConnectionException, IndexingBatchSizeTooLargeException {
        List<ElasticIndexingRequest> validIndexingRequests = indexingRequests.stream()
            .filter(indexingRequest -> !deletedProcessesCache.isProcessDeleted(indexingRequest.getProcessId()))
            .collect(Collectors.toList());

        if (validIndexingRequests.isEmpty()) {
            log.info("Skipped indexing due to process present in deleted processes cache");
            return;
        }

        List<ElasticIndexingRequest> postDeletionIndexingRequests = performProcessesDeletionIndexing(session, validIndexingRequests);

        List<ElasticIndexingRequest> processIndexingRequests = postDeletionIndexingRequests.stream()
            .filter(indexingRequest -> indexingRequest.getActivityId() == null)
            .collect(Collectors.toList());
        performProcessesIndexing(session, processIndexingRequests);

        List<ElasticIndexingRequest> activityIndexingRequests = postDeletionIndexingRequests.stream()
            .filter(indexingRequest -> indexingRequest.getActivityId() != null)
            .collect(Collectors.toList());
        performActivitiesIndexing(session, activityIndexingRequests);
    }

    /**
     * Deletes each distinct non-null process id in one call, then marks those requests indexed;
     * for example, deletes for A, A and a null id send just [A]. A connection failure is rethrown
     * with nothing marked. Any other failure marks them as error, and the non-delete requests are
     * still returned for indexing.
     */
    private List<ElasticIndexingRequest> performProcessesDeletionIndexing(Session session, List<ElasticIndexingRequest> indexingRequests) throws ElasticConnectionException {
        List<ElasticIndexingRequest> deletionIndexingRequests = indexingRequests.stream()
            .filter(ElasticIndexingRequest::isToDelete)
            .collect(Collectors.toList());
        if (deletionIndexingRequests.isEmpty()) {
            return indexingRequests;
        }

        List<String> processesToDelete = deletionIndexingRequests.stream()
            .map(ElasticIndexingRequest::getProcessId)
            .distinct()
            .filter(Objects::nonNull)
            .collect(Collectors.toList());
        try {
            processIndexingQueueService.deleteWithActivities(processesToDelete);

            for (ElasticIndexingRequest indexingRequest : deletionIndexingRequests) {
                indexingRequest.setIndexedAt(new Date());
                session.update(indexingRequest);
            }
        } catch (ElasticConnectionException e) {
            throw e;
        } catch (Exception e) {
            try {
                log.warn("Failed to delete processes in elastic, marking indexing requests as error: [{}]", deletionIndexingRequests);
                for (ElasticIndexingRequest indexingRequest : deletionIndexingRequests) {
                    indexingRequest.setMarkedAsError(true);
                    session.update(indexingRequest);
                }
            } catch (Exception suppressing) {
                log.warn("Failed to delete processes in elastic and unexpected exception occurred on marking indexing requests as error: [{}]", deletionIndexingRequests);
                suppressing.addSuppressed(e);
                // The marking failure carries the deletion failure as suppressed, so both appear
                // in its trace.
                throw suppressing;
            }
        }

        return indexingRequests.stream()
            .filter(indexingRequest -> !indexingRequest.isToDelete())
            .collect(Collectors.toList());
    }

    /**
     * Splits the result of convertToProcessModelsSafely three ways: requests whose process was not
     * found are marked indexed, unconvertible ones are marked error, and pending ones are indexed
     * in one call and then marked indexed. Any indexing error other than connection or batch size
     * marks all pending requests as error.
     */
    private void performProcessesIndexing(Session session, List<ElasticIndexingRequest> processIndexingRequests) throws ElasticConnectionException, IndexingBatchSizeTooLargeException {
        if (processIndexingRequests.isEmpty()) {
            return;
        }

        ConversionResult<ProcessModel> conversionResult =
            processIndexingQueueService.convertToProcessModelsSafely(processIndexingRequests);

        if (!conversionResult.getAlreadyInvalidRequests().isEmpty()) {
            log.info("Some processes ({}) were not found - most likely they were deleted, marking them as indexed {}",
                conversionResult.getAlreadyInvalidRequests().size(), conversionResult.getAlreadyInvalidRequests());
            for (ElasticIndexingRequest indexingRequest : conversionResult.getAlreadyInvalidRequests()) {
                indexingRequest.setIndexedAt(new Date());
                session.update(indexingRequest);
            }
        }
        if (!conversionResult.getFailedToConvertRequests().isEmpty()) {
            log.warn("Some processes ({}) failed to be converted to model - marking them as error {}",
                conversionResult.getFailedToConvertRequests().size(), conversionResult.getFailedToConvertRequests());
            for (ElasticIndexingRequest indexingRequest : conversionResult.getFailedToConvertRequests()) {
                indexingRequest.setMarkedAsError(true);
                session.update(indexingRequest);
            }
        }
        if (!conversionResult.getPendingRequests().isEmpty()) {
            try {
                processIndexingQueueService.index(conversionResult.getPendingModels());
                for (ElasticIndexingRequest indexingRequest : conversionResult.getPendingRequests()) {
                    indexingRequest.setIndexedAt(new Date());
                    session.update(indexingRequest);
                }
            } catch (ElasticConnectionException | IndexingBatchSizeTooLargeException e) {
                // Rethrown before any marking, so the pending requests keep their current state.
                throw e;
            } catch (Exception e) {
                log.warn("Unexpected error occurred while indexing processes, marking as error {}",
                    conversionResult.getPendingRequests(), e);
                for (ElasticIndexingRequest indexingRequest : conversionResult.getPendingRequests()) {
                    indexingRequest.setMarkedAsError(true);
                    session.update(indexingRequest);
                }
            }
        }
    }

    /**
     * Same three-way handling as performProcessesIndexing, done through
     * activityIndexingQueueService.
     */
    private void performActivitiesIndexing(Session session, List<ElasticIndexingRequest> activityIndexingRequests) throws ElasticConnectionException, IndexingBatchSizeTooLargeException {
        if (activityIndexingRequests.isEmpty()) {
            return;
        }

        ConversionResult<ActivityModel> conversionResult =
            activityIndexingQueueService.convertToActivityModelsSafely(activityIndexingRequests);

        if (!conversionResult.getAlreadyInvalidRequests().isEmpty()) {
            log.info("Some activities ({}) were not found - most likely they were deleted, marking them as indexed {}",
                conversionResult.getAlreadyInvalidRequests().size(), conversionResult.getAlreadyInvalidRequests());
            for (ElasticIndexingRequest indexingRequest : conversionResult.getAlreadyInvalidRequests()) {
                indexingRequest.setIndexedAt(new Date());
                session.update(indexingRequest);
            }
        }
        if (!conversionResult.getFailedToConvertRequests().isEmpty()) {
            log.warn("Some activities ({}) failed to be converted to model - marking them as error {}",
                conversionResult.getFailedToConvertRequests().size(), conversionResult.getFailedToConvertRequests());
            for (ElasticIndexingRequest indexingRequest : conversionResult.getFailedToConvertRequests()) {
                indexingRequest.setMarkedAsError(true);
                session.update(indexingRequest);
            }
        }
        if (!conversionResult.getPendingRequests().isEmpty()) {
            try {
                activityIndexingQueueService.index(conversionResult.getPendingModels());
                for (ElasticIndexingRequest indexingRequest : conversionResult.getPendingRequests()) {
                    indexingRequest.setIndexedAt(new Date());
                    session.update(indexingRequest);
                }
            } catch (ElasticConnectionException | IndexingBatchSizeTooLargeException e) {
                throw e;
            } catch (Exception e) {
                log.warn("Unexpected error occurred while indexing activities, marking as error {}",
                    conversionResult.getPendingRequests(), e);
                for (ElasticIndexingRequest indexingRequest : conversionResult.getPendingRequests()) {
                    indexingRequest.setMarkedAsError(true);
                    session.update(indexingRequest);
                }
            }
        }
    }
}
