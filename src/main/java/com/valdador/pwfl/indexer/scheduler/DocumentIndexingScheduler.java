/*
 * Runs indexing work on one background thread fed by a delay queue. Subclasses supply indexing,
 * which handles one model, and contains, which says whether a queued model duplicates a new one.
 * schedule replaces any queued duplicate and adds the new model. The worker thread starts after
 * construction and is interrupted on destroy. It takes each model once its delay has run out and
 * indexes the models one at a time.
 */
package com.valdador.pwfl.indexer.scheduler;

import com.valdador.pwfl.indexer.scheduler.model.IndexingSchedulerModel;

import java.util.concurrent.DelayQueue;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class that schedules indexing process
 */
public abstract class DocumentIndexingScheduler<Q extends IndexingSchedulerModel> {

    private static final Logger log = LoggerFactory.getLogger(DocumentIndexingScheduler.class);

    /**
     * Keeps models ordered by delay, and take returns only models whose delay has run out.
     * schedule also uses this object as its lock.
     */
    protected final DelayQueue<Q> queue = new DelayQueue<Q>();
    protected DocumentIndexingQueueWorker worker;
    protected Thread thread;

    /**
     * Queue worker
     */
    public class DocumentIndexingQueueWorker implements Runnable {

        public Thread thread;

        @Override
        public void run() {
            try {
                // An interrupt during take ends the loop through InterruptedException; one that
                // arrives while indexing ends it at this check.
                while (!thread.isInterrupted()) {
                    @SuppressWarnings("unchecked")
                    Q schedulerModel = queue.take();
                    log.info("Acquired and starting indexing model [{}]", schedulerModel);
                    // An exception from indexing is logged and the loop goes on with the next
                    // model.
                    try {
                        indexing(schedulerModel);
                    } catch (Exception e) {
                        log.error("Indexing model [{}] failed", schedulerModel, e);
                    }
                }
            } catch (InterruptedException e) {
                log.info("Scheduler thread {} has been interrupted", thread.getName(), e);
            }
        }

        protected void interrupt() {
            thread.interrupt();
        }
    }

    protected DocumentIndexingScheduler(String schedulerName) {
        this.worker = new DocumentIndexingQueueWorker();
        thread = new Thread(worker, schedulerName + "DocumentIndexingQueueWorker");
        // The worker tests and interrupts the thread through this field, so it must be set before
        // startThread runs.
        worker.thread = thread;
    }

    @PostConstruct
    protected void startThread() {
        thread.start();
    }

    @PreDestroy
    protected void stopThread() {
        worker.interrupt();
    }

    /**
     * Add element to queue with specific delay.
     * If a same element is already scheduled, remove the previous one and add the new one
     *
     * @param schedulerModel document indexing info
     */
    public void schedule(Q schedulerModel) {
        // The lock keeps two schedule calls from both missing each other's duplicate; take does
        // not use this lock.
        synchronized (queue) {
            for (Q nextModel : queue) {
                if (contains(schedulerModel, nextModel)) {
                    // Only the first duplicate found is removed. The new model is added either
                    // way, so its delay replaces the old one.
                    queue.remove(nextModel);
                    break;
                }
            }
            queue.add(schedulerModel);
        }
    }

    protected abstract void indexing(Q schedulerModel);

    protected abstract boolean contains(Q schedulerModel, Q nextModel);

}
