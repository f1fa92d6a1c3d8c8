/*
 * Runs one background thread that repeatedly takes pages of indexing requests from a database
 * queue and applies them to Elastic. The thread waits on a monitor until notifyQueueReader sets a
 * flag or a 10-second period runs out. If Elastic is reported working, it then handles a page of
 * standard requests and, once more than 30 whole minutes have passed since the last completed
 * check, a page of abandoned ones. Each page is locked and processed in one Hibernate transaction:
 * requests for cached deleted processes are dropped, then process deletions, activity deletions,
 * process indexing and activity indexing run in that order, each marking requests indexed or as
 * error through session.update.
 */
package com.valdador.pwfl.indexer.queue;

import com.valdador.pwfl.elastic.ElasticIndexingRequest;
import com.valdador.pwfl.elastic.dao.ElasticIndexingQueueDao;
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
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.hibernate.Session;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Slf4j
@Component
public class ElasticQueueReader {

    /**
     * Upper bound, in seconds, for the join in awaitQueueReaderTermination before it gives up and
     * returns.
     */
    private static final int AWAIT_TERMINATION_SECONDS = 30;
    /**
     * Longest time the reader sleeps without a notification before it reads the queue anyway.
     */
    private static final int QUEUE_IDLE_CHECKING_PERIOD_MS = 10_000;
    /**
     * A fetched page of exactly this size is taken to mean more requests may be waiting, which
     * triggers an immediate re-read.
     */
    private static final int QUEUE_FETCHING_PAGE_SIZE = 250;
    /**
     * Evaluates to 250 - 50 = 200.
     */
    public static final int CLOSE_TO_INDEXING_FINISH_COUNT = QUEUE_FETCHING_PAGE_SIZE - 50;
    /**
     * Compared using whole minutes from Duration.toMinutes with a strict greater-than, so 30
     * minutes 59 seconds does not qualify but 31 minutes does.
     */
    private static final long MINIMUM_MINUTES_TO_INDEX_ABANDONED_REQUESTS = 30L;

    @Autowired
    private ElasticIndexingQueueDao elasticIndexingQueueDao;

    @Autowired
    private ProcessIndexingQueueService processIndexingQueueService;

    @Autowired
    private ActivityIndexingQueueService activityIndexingQueueService;

    @Autowired
    private DeletedProcessesCache deletedProcessesCache;

    @Autowired
    private ElasticConfig elasticConfig;

    @Autowired
    private TransactionWrapper transactionWrapper;

    /**
     * Stays null unless onSystemConfigured ran with Elastic enabled, in which case
     * awaitQueueReaderTermination returns at once.
     */
    @Nullable
    private Thread queueCheckingThread;

    /**
     * Set by notifyQueueReader, by the idle timeout or by a full page, and cleared by the reader
     * thread before each pass, so one or more signals cause one read.
     */
    private volatile boolean shouldReadQueue = false;
    private final Object queueCheckingMonitor = new Object();

    /**
     * Starts at construction, so the first abandoned-request pass happens only after more than 30
     * minutes; it also serves as the cutoff date for that pass.
     */
    private Instant lastAbandonedRequestsCheck = Instant.now();

    public void onSystemConfigured() {
        if (elasticConfig.isEnabled()) {
            queueCheckingThread = new Thread(this::runQueueReadingThread, "ElasticQueueReaderThread");
            queueCheckingThread.start();
        }
    }

    /**
     * Interrupts the reader, then waits at most AWAIT_TERMINATION_SECONDS; it returns whether or
     * not the thread has ended.
     */
    public void awaitQueueReaderTermination() {
        if (queueCheckingThread == null) {
            return;
        }

        log.info("Awaiting queue reader thread termination");

        // The interrupt is seen either by wait() in the idle loop or by the next
        // throwInterruptIfDetected check between processing steps.
        queueCheckingThread.interrupt();

        try {
            queueCheckingThread.join(Duration.ofSeconds(AWAIT_TERMINATION_SECONDS).toMillis());

            if (queueCheckingThread.isAlive()) {
                log.warn("Queue reader thread was attempted termination {} seconds ago, but it's still running. This shouldn't take this long - skipping anyway.", AWAIT_TERMINATION_SECONDS);
            } else {
                log.info("Queue reader thread terminated");
            }
        } catch (InterruptedException e) {
            log.warn("Current thread has been interrupted while awaiting termination of tasks performing elastic indexing - skipping awaiting anyway", e);
        }
    }

    /**
     * The loop exits only on interruption, either direct or as the root cause of a wrapping
     * exception; any other exception is logged and the next wait begins.
     */
    private void runQueueReadingThread() {
        while (true) {
            try {
                waitForNotificationOrPeriodicAwakening();

                // Going back to the wait means that while Elastic is down the reader re-checks
                // every 10 seconds or on notification, without touching the queue.
                if (!elasticConfig.isElasticWorks()) {
                    log.warn("Elastic is currently unavailable, awaiting notification from health check ...");
                    continue;
                }

                onQueueReadingRequest();
            } catch (InterruptedException e) {
                log.info("ElasticQueueReaderThread has been stopped by interrupt request", e);
                return;
            } catch (Exception e) {
                if (isRootInterruptedException(e)) {
                    log.info("ElasticQueueReaderThread has been stopped by wrapped interrupt request", e);
                    return;
                }

                log.warn("ElasticQueueReaderThread received unknown exception, continue anyway", e);
            }
        }
    }

    /**
     * Blocks on the monitor until the flag is set or QUEUE_IDLE_CHECKING_PERIOD_MS has elapsed
     * since entry, then clears the flag. If the flag is already set (for example after a full
     * page) the loop body is skipped and the method returns at once.
     */
    private void waitForNotificationOrPeriodicAwakening() throws InterruptedException {
        throwInterruptIfDetected();

        synchronized (queueCheckingMonitor) {
            long startTime = System.currentTimeMillis();

            while (!shouldReadQueue) {
                throwInterruptIfDetected();

                long elapsedTime = System.currentTimeMillis() - startTime;
                // Recomputed on every pass because wait() can return early through notifyAll or a
                // spurious wakeup; woken after 4000 ms, it waits only the remaining 6000 ms.
                long remainingTime = QUEUE_IDLE_CHECKING_PERIOD_MS - elapsedTime;

                if (remainingTime > 0L) {
                    queueCheckingMonitor.wait(remainingTime);
                } else {
                    // Timing out sets the flag so the loop ends the same way as a notification
                    // does.
                    shouldReadQueue = true;
                }
            }
            // Cleared before processing, so a notification that arrives while a page is being
            // indexed sets it again and causes another pass straight away.
            shouldReadQueue = false;
        }

        throwInterruptIfDetected();
    }

    /**
     * Can be called from any thread; holding the monitor keeps the flag write ordered with the
     * reader's check-then-wait.
     */
    public void notifyQueueReader() {
        synchronized (queueCheckingMonitor) {
            shouldReadQueue = true;
            queueCheckingMonitor.notifyAll();
        }
    }

    /**
     * Standard requests are always attempted first; the abandoned pass runs after them in the same
     * wakeup if its time has come.
     */
    private void onQueueReadingRequest() throws InterruptedException {
        handleStandardRequests();
        handleAbandonedRequests();
    }

    /**
     * Indexes the next page of standard indexing requests, locked within a Hibernate transaction.
     */
    private void handleStandardRequests() throws InterruptedException {
        throwInterruptIfDetected();

        // The fetch, the indexing and every session.update share this one transaction, so the row
        // locks from the DAO last until the lambda finishes.
        transactionWrapper.doInHibernateTransaction(session -> {
            List<ElasticIndexingRequest> lockedIndexingRequests =
                    elasticIndexingQueueDao.getNextStandardIndexingRequestsPageWithLock(QUEUE_FETCHING_PAGE_SIZE);

            if (lockedIndexingRequests.isEmpty()) {
                return;
            }

            // A full page means the queue may hold more, so the flag is set and the next wait
            // returns without sleeping.
            if (lockedIndexingRequests.size() >= QUEUE_FETCHING_PAGE_SIZE) {
                synchronized (queueCheckingMonitor) {
                    shouldReadQueue = true;
                }
            }

            log.info("Found {} standard elastic indexing requests, starting indexing", lockedIndexingRequests.size());

            // These three exceptions are caught inside the lambda, so it completes normally.
            // Requests updated before the failure keep their changes in the session.
            try {
                processIndexingRequests(session, lockedIndexingRequests);
            } catch (InterruptedException e) {
                // Restores the interrupt status that Thread.interrupted cleared, so the next
                // throwInterruptIfDetected check stops the reader thread.
                Thread.currentThread().interrupt();
                log.info("ElasticQueueReaderThread received interrupt signal during request processing", e);
            } catch (ElasticConnectionException e) {
                // Requests not yet updated in this pass keep their previous state. The loop then
                // waits and re-checks isElasticWorks before trying again.
                log.warn("Elastic seems unavailable, awaiting notification from health check ...", e);
            } catch (IndexingBatchSizeTooLargeException e) {
                log.error("Received indexing batch size too large error, this should never happen", e);
            }

            log.info("Finished indexing standard requests");
        });
    }

    /**
     * Indexes the next page of abandoned indexing requests, locked within a Hibernate transaction.
     * <p>
     * This method skips handling of abandoned requests if too little time has passed since last check.
     */
    private void handleAbandonedRequests() throws InterruptedException {
        throwInterruptIfDetected();

        // Example: last check at 10:00 and now 10:31 gives 31 minutes, which is over 30 and so
        // runs the pass; at 10:30:59 it gives 30 and the pass is skipped.
        boolean isAbandonedRequestsCheck =
                Duration.between(lastAbandonedRequestsCheck, Instant.now()).toMinutes() > MINIMUM_MINUTES_TO_INDEX_ABANDONED_REQUESTS;

        if (!isAbandonedRequestsCheck) {
            return;
        }

        transactionWrapper.doInHibernateTransaction(session -> {
            // The previous check time is the cutoff handed to the DAO; it does not move while full
            // pages are still being drained.
            Date olderThanDate = new Date(lastAbandonedRequestsCheck.toEpochMilli());

            List<ElasticIndexingRequest> lockedIndexingRequests =
                   elasticIndexingQueueDao.getNextAbandonedIndexingRequestsPageWithLock(QUEUE_FETCHING_PAGE_SIZE, olderThanDate);

            if (lockedIndexingRequests.isEmpty()) {
                // Nothing abandoned was found, so the timestamp is reset and the next pass waits
                // another 30-plus minutes.
                lastAbandonedRequestsCheck = Instant.now();
                return;
            }

            // A full page sets the flag, and the timestamp is not reset, so the immediate next
            // pass fetches another abandoned page with the same cutoff.
            if (lockedIndexingRequests.size() >= QUEUE_FETCHING_PAGE_SIZE) {
                synchronized (queueCheckingMonitor) {
                    shouldReadQueue = true;
                }
            }

            log.info("Found {} abandoned elastic indexing requests, starting indexing", lockedIndexingRequests.size());

            try {
                processIndexingRequests(session, lockedIndexingRequests);
                // Only a partial page counts as a completed check. After a full page or any
                // exception, the timestamp stays put so abandoned requests are fetched again on
                // the next pass.
                if (lockedIndexingRequests.size() < QUEUE_FETCHING_PAGE_SIZE) {
                    lastAbandonedRequestsCheck = Instant.now();
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                log.info("ElasticQueueReaderThread received interrupt signal during request processing", e);
            } catch (ElasticConnectionException e) {
                log.warn("Elastic seems unavailable, awaiting notification from health check ...", e);
            } catch (IndexingBatchSizeTooLargeException e) {
                log.error("Received indexing batch size too large error, this should never happen", e);
            }

            log.info("Finished indexing abandoned requests");
        });
    }

    /**
     * Drops requests whose process is in the deleted-processes cache and leaves them untouched,
     * then runs deletions before indexing, processes before activities.
     */
    private void processIndexingRequests(Session session, List<ElasticIndexingRequest> indexingRequests)
            throws ElasticConnectionException, IndexingBatchSizeTooLargeException, InterruptedException {

        // Requests removed here get no session.update in this pass.
        List<ElasticIndexingRequest> validIndexingRequests = indexingRequests.stream()
                .filter(indexingRequest -> !deletedProcessesCache.isProcessDeleted(indexingRequest.getProcessId()))
                .collect(Collectors.toList());

        if (validIndexingRequests.isEmpty()) {
            log.info("Skipped indexing due to process present in deleted processes cache");
            return;
        }

        performProcessesDeletionIndexing(session, validIndexingRequests);
        performActivitiesDeletionIndexing(session, validIndexingRequests);

        performProcessesIndexing(session, validIndexingRequests);
        performActivitiesIndexing(session, validIndexingRequests);
    }

    private void performProcessesDeletionIndexing(Session session, List<ElasticIndexingRequest> indexingRequests)
            throws ElasticConnectionException, InterruptedException {
        throwInterruptIfDetected();

        // A process deletion is a toDelete request with no activity id; activity deletions are
        // handled separately below.
        List<ElasticIndexingRequest> deletionIndexingRequests =  indexingRequests.stream()
                .filter(ElasticIndexingRequest::isToDelete)
                .filter(request -> request.getActivityId() == null)
                .collect(Collectors.toList());

        if (deletionIndexingRequests.isEmpty()) {
            return;
        }

        // Several requests can name the same process; example: three requests for A and one for B
        // send [A, B] to the service, but all four requests are marked afterwards.
        List<String> processesToDelete =  deletionIndexingRequests.stream()
                .map(ElasticIndexingRequest::getProcessId)
                .distinct()
                .filter(Objects::nonNull)
                .collect(Collectors.toList());

        try {
            // One batched service call covers every id; the requests are marked indexed only after
            // it returns without throwing.
            processIndexingQueueService.deleteWithActivities(processesToDelete);

            for (ElasticIndexingRequest indexingRequest : deletionIndexingRequests) {
                indexingRequest.setIndexedAt(new Date());
                session.update(indexingRequest);
            }
        } catch (ElasticConnectionException e) {
            throw e;
        } catch (Exception e) {
            // An interrupt takes precedence: if one is detected, an InterruptedException is thrown
            // instead of marking the requests as error.
            suppressIfInterruptDetected(e);
            try {
                log.warn("Failed to delete processes in elastic, marking indexing requests as error: [{}]", deletionIndexingRequests);

                for (ElasticIndexingRequest indexingRequest : deletionIndexingRequests) {
                    indexingRequest.setMarkedAsError(true);
                    session.update(indexingRequest);
                }
            } catch (Exception suppressing) {
                log.warn("Failed to delete processes in elastic and unexpected exception occurred on marking indexing requests as error: [{}]", deletionIndexingRequests);
                suppressing.addSuppressed(e);
                throw suppressing;
            }
        }
    }

    private void performActivitiesDeletionIndexing(Session session, List<ElasticIndexingRequest> indexingRequests)
            throws ElasticConnectionException, InterruptedException {
        throwInterruptIfDetected();

        // Same steps as the process deletion, but for toDelete requests that carry an activity id,
        // keyed by activity id.
        List<ElasticIndexingRequest> deletionIndexingRequests =  indexingRequests.stream()
                .filter(ElasticIndexingRequest::isToDelete)
                .filter(request -> request.getActivityId() != null)
                .collect(Collectors.toList());

        if (deletionIndexingRequests.isEmpty()) {
            return;
        }

        List<String> activitiesToDelete =  deletionIndexingRequests.stream()
                .map(ElasticIndexingRequest::getActivityId)
                .distinct()
                .filter(Objects::nonNull)
                .collect(Collectors.toList());

        try {
            activityIndexingQueueService.deleteActivities(activitiesToDelete);

            for (ElasticIndexingRequest indexingRequest : deletionIndexingRequests) {
                indexingRequest.setIndexedAt(new Date());
                session.update(indexingRequest);
            }
        } catch (ElasticConnectionException e) {
            throw e;
        } catch (Exception e) {
            suppressIfInterruptDetected(e);
            try {
                log.warn("Failed to delete activities in elastic, marking indexing requests as error: [{}]", deletionIndexingRequests);

                for (ElasticIndexingRequest indexingRequest : deletionIndexingRequests) {
                    indexingRequest.setMarkedAsError(true);
                    session.update(indexingRequest);
                }
            } catch (Exception suppressing) {
                log.warn("Failed to delete activities in elastic and unexpected exception occurred on marking indexing requests as error: [{}]", deletionIndexingRequests);
                suppressing.addSuppressed(e);
                throw suppressing;
            }
        }
    }

    /**
     * Handles non-delete requests without an activity id. Conversion splits them into three
     * groups: not found (marked indexed), failed to convert (marked error) and pending (sent to
     * Elastic).
     */
    private void performProcessesIndexing(Session session, List<ElasticIndexingRequest> validIndexingRequests)
            throws ElasticConnectionException, IndexingBatchSizeTooLargeException, InterruptedException {
        throwInterruptIfDetected();

        List<ElasticIndexingRequest> processIndexingRequests = validIndexingRequests.stream()
                .filter(request -> !request.isToDelete())
                .filter(request -> request.getActivityId() == null)
                .collect(Collectors.toList());

        if (processIndexingRequests.isEmpty()) {
            return;
        }

        ConversionResult<ProcessModel> conversionResult =
                processIndexingQueueService.convertToProcessModelsSafely(processIndexingRequests);

        // Checked again after conversion so an interrupt stops work before any request is marked.
        throwInterruptIfDetected();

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
                // The service returns the ids that failed. Example: pending requests for A and B
                // with a returned set {B} mark A indexed and B as error.
                HashSet<String> errorIds = new HashSet<>(
                        processIndexingQueueService.index(conversionResult.getPendingModels())
                );

                for (ElasticIndexingRequest indexingRequest : conversionResult.getPendingRequests()) {
                    if (errorIds.contains(indexingRequest.getProcessId())) {
                        indexingRequest.setMarkedAsError(true);
                    } else {
                        indexingRequest.setIndexedAt(new Date());
                    }
                    session.update(indexingRequest);
                }
            } catch (ElasticConnectionException | IndexingBatchSizeTooLargeException e) {
                throw e;
            } catch (Exception e) {
                suppressIfInterruptDetected(e);
                try {
                    log.warn("Unexpected error occurred while indexing processes, marking as error {}",
                            conversionResult.getPendingRequests(), e);

                    for (ElasticIndexingRequest indexingRequest : conversionResult.getPendingRequests()) {
                        indexingRequest.setMarkedAsError(true);
                        session.update(indexingRequest);
                    }
                } catch (Exception suppressing) {
                    log.warn("Failed to index processes in elastic and unexpected exception occurred on marking indexing requests as error: [{}]", conversionResult.getPendingRequests());
                    suppressing.addSuppressed(e);
                    throw suppressing;
                }
            }
        }
    }

    /**
     * Mirrors performProcessesIndexing for non-delete requests with an activity id. Here the error
     * ids returned by the service are matched against each request's activity id, not its process
     * id.
     */
    private void performActivitiesIndexing(Session session, List<ElasticIndexingRequest> validIndexingRequests)
            throws ElasticConnectionException, IndexingBatchSizeTooLargeException, InterruptedException {
        throwInterruptIfDetected();

        List<ElasticIndexingRequest> activityIndexingRequests = validIndexingRequests.stream()
                .filter(request -> !request.isToDelete())
                .filter(request -> request.getActivityId() != null)
                .collect(Collectors.toList());

        if (activityIndexingRequests.isEmpty()) {
            return;
        }

        ConversionResult<ActivityModel> conversionResult =
                activityIndexingQueueService.convertToActivityModelsSafely(activityIndexingRequests);

        throwInterruptIfDetected();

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
                HashSet<String> errorIds = new HashSet<>(
                        activityIndexingQueueService.index(conversionResult.getPendingModels())
                );

                for (ElasticIndexingRequest indexingRequest : conversionResult.getPendingRequests()) {
                    if (errorIds.contains(indexingRequest.getActivityId())) {
                        indexingRequest.setMarkedAsError(true);
                    } else {
                        indexingRequest.setIndexedAt(new Date());
                    }

                    session.update(indexingRequest);
                }
            } catch (ElasticConnectionException | IndexingBatchSizeTooLargeException e) {
                throw e;
            } catch (Exception e) {
                suppressIfInterruptDetected(e);
                try {
                    log.warn("Unexpected error occurred while indexing activities, marking as error {}",
                            conversionResult.getPendingRequests(), e);

                    for (ElasticIndexingRequest indexingRequest : conversionResult.getPendingRequests()) {
                        indexingRequest.setMarkedAsError(true);
                        session.update(indexingRequest);
                    }
                } catch (Exception suppressing) {
                    log.warn("Failed to index activities in elastic and unexpected exception occurred on marking indexing requests as error: [{}]", conversionResult.getPendingRequests());
                    suppressing.addSuppressed(e);
                    throw suppressing;
                }
            }
        }
    }

    /**
     * Thread.interrupted clears the interrupt status while reading it, so the interrupt is carried
     * on only by the thrown exception.
     */
    private void throwInterruptIfDetected() throws InterruptedException {
        if (Thread.interrupted()) {
            throw new InterruptedException();
        }
    }

    /**
     * Returns normally only when the exception's root cause is not an InterruptedException and the
     * thread is not interrupted. Otherwise it throws a new InterruptedException with e suppressed;
     * the check clears the interrupt status.
     */
    private void suppressIfInterruptDetected(Exception e) throws InterruptedException {
        if (!isRootInterruptedException(e) && !Thread.interrupted()) {
            return;
        }

        InterruptedException suppressing = new InterruptedException();
        suppressing.addSuppressed(e);
        throw suppressing;
    }

    /**
     * Looks at the deepest cause in the exception chain, so an interrupt wrapped by library
     * exceptions is still recognised.
     */
    private boolean isRootInterruptedException(Exception e) {
        return ExceptionUtils.getRootCause(e) instanceof InterruptedException;
    }

}
