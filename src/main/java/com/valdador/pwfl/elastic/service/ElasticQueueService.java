package com.valdador.pwfl.elastic.service;

import com.valdador.pwfl.workflow.indexer.ElasticIndexingPriority;

import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Queues indexing requests either asynchronously in bulk or synchronously through an indexing
 * transaction; the synchronous requests are only handed to the queue if the transaction is closed
 * without a commit.
 */
public interface ElasticQueueService {

    /**
     * Checks if there are at most some number of indexing requests to be completed, to determine if indexing process is finishing.
     * @return True if there are at most 200 requests remaining for the indexing process and False otherwise.
     */
    boolean isIndexingCloseToFinish();

    /**
     * Schedules process indexing request for persisting in bulk.
     * 
     * @param processId single process identifier
     */
    void addProcessIndexingRequestToQueue(String processId);

    /**
     * Schedules process indexing requests for persisting in bulk.
     * 
     * @param processIds collection of process identifiers
     */
    void addProcessIndexingRequestToQueue(List<String> processIds);

    /**
     * Schedules activity indexing request for persisting in bulk.
     * 
     * @param processId single process identifier
     * @param activityId single activity identifier
     * @param priority Priority used for execution
     */
    void addActivityIndexingRequestToQueue(String processId, String activityId,
            ElasticIndexingPriority priority);

    /**
     * Schedules activity indexing requests for persisting in bulk.
     * 
     * @param processToActivitiesMap collection of processes with their activities identifiers
     * @param priority Priority used for execution
     */
    void addActivityIndexingRequestToQueue(Map<String, List<String>> processToActivitiesMap,
            ElasticIndexingPriority priority);

    /**
     * Clears the error flag on every stored indexing request, so failed requests are picked up
     * again by the queue.
     */
    void rescheduleElasticRequestsMarkedAsError();
    
    /**
     * Removes every indexing request from the queue, pending or already indexed.
     */
    void deleteAllIndexingRequests();

    /**
     * Deletes information about already processed indexing entries older than the given date.
     * 
     * @param date Date before which entries should be deleted
     */
    void deleteAlreadyIndexedEntries(Date date);


    /**
     * Remembers that indexing of a process has been started.
     */
    IndexingTransaction startIndexingProcess(String processId);

    /**
     * Remembers that indexing of some processes has been started.
     */
    IndexingTransaction startIndexingProcess(List<String> processIds);

    /**
     * Remembers that deleting of some processes index has been started.
     */
    IndexingTransaction startIndexingProcessDeletion(List<String> processIds);

    /**
     * Remembers that indexing of an activity has been started.
     */
    IndexingTransaction startIndexingActivity(String processId, String activityId);

    /**
     * Remembers that deleting of some activities index has been started.
     */
    IndexingTransaction startIndexingActivityDeletion(Map<String, List<String>> processToActivitiesMap);

    /**
     * Remembers that indexing of some activities has been started.
     */
    IndexingTransaction startIndexingActivity(Map<String, List<String>> processToActivitiesMap);

    /**
     * Must run once the system and database are configured; does nothing while Elasticsearch is
     * disabled in configuration.
     */
    void onSystemConfigured();

    /**
     * Blocks until the queue reader and then the queue writer have finished their work.
     */
    void awaitQueueTermination();
}
