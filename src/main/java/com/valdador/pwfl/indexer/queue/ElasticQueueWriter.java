package com.valdador.pwfl.indexer.queue;

import com.valdador.pwfl.elastic.ElasticIndexingRequest;
import com.valdador.pwfl.elastic.dao.ElasticIndexingQueueDao;
import com.valdador.pwfl.indexer.client.config.ElasticConfig;
import com.valdador.pwfl.transaction.support.TransactionWrapper;

import java.time.Duration;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.annotation.Nullable;
import javax.annotation.PostConstruct;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Class responsible for continuous, asynchronous saving of elastic indexing requests to database queue.
 * <p>
 * The asynchronous manner of saving the requests allows to locally buffer requests and make a bulk save.
 *
 * <p>
 * If the queue writer thread has to be forcefully stopped while shutting down, there is additional
 * backup mechanism, which serializes queue to the disk.
 * Upon starting the application next time, it deserializes queue, which will be persisted to the database in the next saving
 * attempts.
 */
@Component
@Slf4j
public class ElasticQueueWriter {

    /**
     * Seconds for awaiting termination of the queue writer thread.
     */
    private static final int AWAIT_TERMINATION_SECONDS = 300;
    /**
     * Maximum number of requests, which will be saved in a single bulk insert
     */
    private static final int PENDING_REQUESTS_QUEUE_DRAIN_SIZE = 3000;

    @Autowired
    private ElasticConfig elasticConfig;

    @Autowired
    private TransactionWrapper transactionWrapper;

    @Autowired
    private ElasticQueueReader elasticQueueReader;

    @Autowired
    private ElasticIndexingQueueDao elasticIndexingQueueDao;

    @Autowired
    private ElasticQueueSerializer elasticQueueSerializer;

    @Nullable
    private Thread queueWriterThread;
    /**
     * Read by the writer thread on every loop pass; set from the shutting-down thread only after
     * the first timed join expires.
     */
    private final AtomicBoolean forcefullyStopping = new AtomicBoolean(false);
    /**
     * Unbounded, so scheduleBulkPersisting never blocks callers; the writer thread is its only
     * consumer.
     */
    private final BlockingQueue<ElasticIndexingRequest> pendingRequestsQueue = new LinkedBlockingQueue<>();


    @PostConstruct
    protected void onCreated() {
        if (elasticConfig.isEnabled()) {
            try {
                // Requests saved to disk by a previous forced stop are put back before the writer
                // thread starts, so they are persisted first.
                elasticQueueSerializer.restoreQueueFromDiskIfPresent(pendingRequestsQueue);
            } catch (Exception e) {
                log.warn("Failed to restore queue content from the disk", e);
            }

            // The thread is created only when elastic is enabled; isEnabled reports exactly
            // whether it exists.
            queueWriterThread = new Thread(this::runQueueWriterThread, "ElasticQueueWriterThread");
            queueWriterThread.start();
        }
    }

    public boolean isEnabled() {
        return queueWriterThread != null;
    }

    public void scheduleBulkPersisting(List<ElasticIndexingRequest> indexingRequests) {
        pendingRequestsQueue.addAll(indexingRequests);
    }

    /**
     * Interrupt queue writer thread if present and wait for completion.
     * If queue writer thread won't finish in awaited duration, set the forced stop flag and await again.
     */
    public void awaitQueueWriterTermination() {
        if (queueWriterThread == null) {
            return;
        }

        log.info("Awaiting queue writer termination");
        // The interrupt lets the thread flush what is queued and exit gracefully; it keeps saving
        // until a drained batch comes back empty.
        queueWriterThread.interrupt();
        try {
            queueWriterThread.join(Duration.ofSeconds(AWAIT_TERMINATION_SECONDS).toMillis());
            if (queueWriterThread.isAlive()) {
                log.warn("Awaited {} seconds, but queue writer thread is still running. Try to forcefully stop queue with content saving to disk and await for completion.", AWAIT_TERMINATION_SECONDS);
                // The flag stops the loop after the current save attempt, and the remaining queue
                // is then written to disk instead of the database.
                forcefullyStopping.set(true);
                queueWriterThread.join();
            }
            log.info("Queue writer thread terminated");
        } catch (InterruptedException e) {
            log.warn("Current thread has been interrupted while awaiting termination of tasks persisting to queue indexing elastic requests - skipping awaiting anyway", e);
        }
    }

    private void runQueueWriterThread() {
        // Each pass blocks for one request, then adds up to 3000 more, so a single transaction
        // saves at most 3001 requests.
        while (!forcefullyStopping.get()) {
            List<ElasticIndexingRequest> indexingRequests = new LinkedList<>();
            try {
                waitForFirstQueueElementOrInterrupt(indexingRequests);
                pendingRequestsQueue.drainTo(indexingRequests, PENDING_REQUESTS_QUEUE_DRAIN_SIZE);

                // After an interrupt the take is skipped, so an empty drain means the queue is
                // fully flushed and the thread may exit.
                if (Thread.currentThread().isInterrupted()) {
                    if (indexingRequests.isEmpty()) {
                        log.info("ElasticQueueWriterThread has been stopped by interrupt request");
                        return;
                    }
                    int indexingRequestsToSaveCount = indexingRequests.size() + pendingRequestsQueue.size();
                    log.info("ElasticQueueWriterThread received interrupt signal, but it is still processing {} indexing requests to save", indexingRequestsToSaveCount);
                }
                transactionWrapper.doInHibernateTransaction(session -> {
                    log.info("Persisting to queue indexing requests {}", indexingRequests);
                    for (ElasticIndexingRequest indexingRequest : indexingRequests) {
                        elasticIndexingQueueDao.save(indexingRequest);
                    }
                });
                // The reader is not woken during shutdown, so it starts no new work while the
                // writer is draining.
                if (elasticConfig.isElasticWorks() && !Thread.currentThread().isInterrupted()) {
                    elasticQueueReader.notifyQueueReader();
                }
            } catch (Exception e) {
                if (isRootInterruptedException(e)) {
                    log.warn("ElasticQueueWriterThread received interrupt signal by wrapped interrupted exception - this shouldn't happen", e);
                    log.warn("Fallback to handling it as thread interrupt signal gracefully");
                    // The interrupt flag is restored so the next pass treats this like a normal
                    // stop request and drains the queue.
                    Thread.currentThread().interrupt();
                } else {
                    log.warn("ElasticQueueWriterThread received unknown exception while trying to save indexing requests {}", indexingRequests, e);
                }
                log.warn("Suspecting database connection error - adding those indexing request to the end of queue for further attempts");
                // Failed requests go back to the tail of the queue, so they may be retried after
                // newer ones; on a repeating failure this loop retries until interrupted or
                // forcefully stopped.
                pendingRequestsQueue.addAll(indexingRequests);
            }
        }
        log.warn("ElasticQueueWriterThread has been forcefully stopped by flag - most likely due to either very long or infinite save attempts");
        log.warn("Try to persist queue content to the disk, which will be reconstructed at server start");
        try {
            // This runs only after a forced stop; the normal interrupt path returns earlier with
            // an empty queue.
            elasticQueueSerializer.saveQueueToDisk(pendingRequestsQueue);
        } catch (Exception e) {
            log.warn("Failed to save queue content backup to the disk", e);
        }
    }

    private void waitForFirstQueueElementOrInterrupt(List<ElasticIndexingRequest> indexingRequests) {
        // With the interrupt flag already set, take would throw at once, so it is skipped and the
        // caller only drains what remains.
        if (Thread.currentThread().isInterrupted()) {
            return;
        }
        try {
            ElasticIndexingRequest awaitedIndexingRequest = pendingRequestsQueue.take();
            indexingRequests.add(awaitedIndexingRequest);
        } catch (InterruptedException e) {
            /* Exception occurs if Thread has been interrupted while waiting in blocking queue 'take' method */
            log.info("ElasticQueueWriterThread received interrupt signal while awaiting for queue", e);
            // Catching InterruptedException clears the flag, so it is set again for the caller's
            // isInterrupted check.
            Thread.currentThread().interrupt();
        }
    }

    private boolean isRootInterruptedException(Exception e) {
        // Catches interrupts that arrive wrapped inside other exceptions, for example from the
        // transaction layer.
        return ExceptionUtils.getRootCause(e) instanceof InterruptedException;
    }

}
