/*
 * Manages Elasticsearch indexing requests for processes and activities through two paths. The
 * asynchronous add methods build requests that are visible to the queue and pass them to the queue
 * writer for bulk persisting; they do nothing when the writer is disabled. The synchronous start
 * methods save hidden requests in a new Hibernate transaction and return a handle that holds their
 * ids. Calling commit on the handle stamps those requests as indexed, while closing it without a
 * commit makes them visible so the queue takes them over. onSystemConfigured sets a
 * database-specific selector on the DAO, passes the event on to the queue reader and registers a
 * weekly clean-up task.
 */
package com.valdador.pwfl.elastic.service.impl;

import com.google.common.collect.ImmutableMap;
import com.valdador.pwfl.administration.scheduledtask.info.ScheduledTaskInfo;
import com.valdador.pwfl.administration.scheduledtask.info.ScheduledTaskInfoService;
import com.valdador.pwfl.database.DatabaseType;
import com.valdador.pwfl.database.NativeSqlUtils;
import com.valdador.pwfl.elastic.ElasticIndexingRequest;
import com.valdador.pwfl.elastic.dao.ElasticIndexingQueueDao;
import com.valdador.pwfl.elastic.dao.ElasticIndexingRequestSelectorMSSQL;
import com.valdador.pwfl.elastic.dao.ElasticIndexingRequestSelectorOracle;
import com.valdador.pwfl.elastic.dao.ElasticIndexingRequestSelectorPostgres;
import com.valdador.pwfl.elastic.service.ElasticQueueService;
import com.valdador.pwfl.elastic.service.IndexingTransaction;
import com.valdador.pwfl.indexer.client.config.ElasticConfig;
import com.valdador.pwfl.indexer.queue.ElasticQueueReader;
import com.valdador.pwfl.indexer.queue.ElasticQueueWriter;
import com.valdador.pwfl.indexer.workflow.scheduledtask.CleanUpElasticQueueHistoryTask;
import com.valdador.pwfl.transaction.support.TransactionWrapper;
import com.valdador.pwfl.workflow.indexer.ElasticIndexingPriority;

import java.time.LocalDateTime;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Slf4j
public class ElasticQueueServiceImpl implements ElasticQueueService {

    /**
     * Queue table access; its selector is set in onSystemConfigured according to the database
     * type.
     */
    @Autowired
    private ElasticIndexingQueueDao elasticIndexingQueueDao;

    @Autowired
    private ElasticQueueReader elasticQueueReader;

    /**
     * Its isEnabled flag gates every asynchronous add method below.
     */
    @Autowired
    private ElasticQueueWriter elasticQueueWriter;

    @Autowired
    private ScheduledTaskInfoService scheduledTaskInfoService;

    /**
     * Runs each synchronous save, commit and close in its own new Hibernate transaction, separate
     * from any transaction the caller already has open.
     */
    @Autowired
    private TransactionWrapper transactionWrapper;

    @Autowired
    private ElasticConfig elasticConfig;

    @Override
    public void onSystemConfigured() {
        // With Elasticsearch disabled, nothing is configured: no selector, no reader setup and no
        // clean-up task.
        if (!elasticConfig.isEnabled()) {
            return;
        }
        DatabaseType databaseType = NativeSqlUtils.getDatabaseType();
        // Only PostgreSQL, MSSQL and Oracle are handled. Any other type throws
        // IllegalStateException before the reader or the task setup runs.
        switch (databaseType) {
            case PostgreSQL:
                elasticIndexingQueueDao.setSelector(new ElasticIndexingRequestSelectorPostgres());
                break;
            case MSSQL:
                elasticIndexingQueueDao.setSelector(new ElasticIndexingRequestSelectorMSSQL());
                break;
            case Oracle:
                elasticIndexingQueueDao.setSelector(new ElasticIndexingRequestSelectorOracle());
                break;
            default:
                throw new IllegalStateException("Unsupported database type: " + databaseType);
        }
        this.elasticQueueReader.onSystemConfigured();
        // The task is looked up by component class name and the method name "execute", so repeated
        // configuration creates it only when no matching task is found.
        final List<ScheduledTaskInfo> cleanUpScheduledTasks = this.scheduledTaskInfoService.getAll(CleanUpElasticQueueHistoryTask.class.getName(), "execute");
        if (cleanUpScheduledTasks.isEmpty()) {
            // The new task repeats every 7 days from the next 3 AM, saves its run history and
            // passes 7 as preserved-history-days.
            this.scheduledTaskInfoService.beginTaskCreation()
                    .fromComponentWithClassName(CleanUpElasticQueueHistoryTask.class.getName())
                    .withFirstRun(getFirstRunDate()).withPeriodDays(7L).withActive(true).withSaveHistory(true)
                    .withCategory("ELASTICSEARCH")
                    .withParameter("preserved-history-days").withValue(7).createTask();
        }
    }

    /**
     * Built from LocalDateTime.now, so the hour is in the JVM default time zone and seconds are
     * dropped from the target.
     */
    private LocalDateTime getFirstRunDate() {
        // 3 AM
        int targetHour = 3;
        LocalDateTime currentDate = LocalDateTime.now();
        LocalDateTime targetFirstRunDate = LocalDateTime.of(currentDate.getYear(),
                currentDate.getMonth(),
                currentDate.getDayOfMonth(),
                targetHour,
                0);
        // The five minute margin keeps the first run from landing in the past. Example: at 2:57
        // the margin gives 3:02, which is not before 3:00 today, so the run is set to 3:00
        // tomorrow; at 1:30 it is 3:00 today.
        return currentDate.plusMinutes(5).isBefore(targetFirstRunDate) ? targetFirstRunDate : targetFirstRunDate.plusDays(1);
    }

    @Override
    public void awaitQueueTermination() {
        // The reader is awaited first and the writer second, each call blocking in turn.
        this.elasticQueueReader.awaitQueueReaderTermination();
        this.elasticQueueWriter.awaitQueueWriterTermination();
    }

    @Transactional
    @Override
    public boolean isIndexingCloseToFinish() {
        // The bound is inclusive: 200 remaining requests counts as close to finishing, while 201
        // does not. Only what the DAO counts as standard requests is considered.
        return this.elasticIndexingQueueDao.countRemainingStandardIndexingRequests() <= 200;
    }

    @Override
    public void addProcessIndexingRequestToQueue(String processId) {
        if (!elasticQueueWriter.isEnabled()) {
            return;
        }
        // The list overload checks the writer again, so this early return only skips building the
        // singleton list.
        addProcessIndexingRequestToQueue(Collections.singletonList(processId));
    }

    @Override
    public void addProcessIndexingRequestToQueue(List<String> processIds) {
        if (!elasticQueueWriter.isEnabled()) {
            return;
        }
        // Each process id gives one request with a null activity id and toDelete false. Because
        // visibleToQueue is true, the queue can take it at once. No priority is set, unlike on the
        // activity path.
        final List<ElasticIndexingRequest> indexingRequests = processIds
                .stream()
                .map(processId -> ElasticIndexingRequest
                        .builder()
                        .processId(processId)
                        .activityId(null)
                        .toDelete(false)
                        .visibleToQueue(true)
                        .build())
                .collect(Collectors.toList());
        log.info("Scheduling persisting indexing request of processes [{}]", processIds);
        addIndexingRequestsToQueue(indexingRequests);
    }

    @Override
    public void addActivityIndexingRequestToQueue(String processId, String activityId, ElasticIndexingPriority priority) {
        if (!elasticQueueWriter.isEnabled()) {
            return;
        }
        // ImmutableMap.of rejects null keys, so a null processId throws NullPointerException here.
        // A null activityId is accepted by Collections.singletonList.
        Map<String, List<String>> processToActivitiesMap = ImmutableMap.of(processId, Collections.singletonList(activityId));
        addActivityIndexingRequestToQueue(processToActivitiesMap, priority);
    }

    @Override
    public void addActivityIndexingRequestToQueue(Map<String, List<String>> processToActivitiesMap, ElasticIndexingPriority priority) {
        if (!elasticQueueWriter.isEnabled()) {
            return;
        }
        // Flattens the map into one request per activity id, each carrying its process key and the
        // numeric value of the priority. Example: {p1:[a1,a2], p2:[a3]} gives three requests. A
        // process with an empty list yields none. A null priority throws only once at least one
        // activity id is mapped.
        final List<ElasticIndexingRequest> indexingRequests = processToActivitiesMap.entrySet()
                .stream()
                .flatMap(entry ->
                        entry
                                .getValue()
                                .stream()
                                .map(activityId -> ElasticIndexingRequest
                                        .builder()
                                        .processId(entry.getKey())
                                        .activityId(activityId)
                                        .toDelete(false)
                                        .visibleToQueue(true)
                                        .priority(priority.getPriority())
                                        .build()))
                .collect(Collectors.toList());
        log.info("Scheduling persisting indexing request of activities [{}]", processToActivitiesMap);
        addIndexingRequestsToQueue(indexingRequests);
    }

    /**
     * Nothing is saved here directly; the list is handed to the writer, which persists it in bulk.
     */
    private void addIndexingRequestsToQueue(List<ElasticIndexingRequest> indexingRequests) {
        if (!elasticQueueWriter.isEnabled()) {
            return;
        }
        elasticQueueWriter.scheduleBulkPersisting(indexingRequests);
    }

    @Override
    @Transactional
    public void rescheduleElasticRequestsMarkedAsError() {
        // Rescheduling consists only of clearing the error flag on every request through the DAO,
        // inside this method's transaction.
        this.elasticIndexingQueueDao.cleanUpErrorFlagOnAllElasticRequests();
    }

    @Override
    @Transactional
    public void deleteAllIndexingRequests() {
        elasticIndexingQueueDao.deleteAllIndexingRequests();
    }

    @Override
    @Transactional
    public void deleteAlreadyIndexedEntries(Date date) {
        elasticIndexingQueueDao.deleteAlreadyIndexedEntries(date);
    }

    @Override
    public IndexingTransaction startIndexingProcess(String processId) {
        // Delegates with a one-element list, so logging and saving happen once in the list
        // overload.
        return startIndexingProcess(Collections.singletonList(processId));
    }

    @Override
    public IndexingTransaction startIndexingProcess(List<String> processIds) {
        // Requests are saved with visibleToQueue false, so the asynchronous queue does not see
        // them until close flips the flag. The new transaction commits before this method returns,
        // so the rows persist even if the caller's transaction rolls back. The collected save
        // results are cast to List<Long>, so save must return the generated Long ids.
        log.info("Persisting sync indexing request of processes [{}]", processIds);
        final List<Long> indexingRequestIds = (List<Long>) transactionWrapper.doInNewHibernateTransaction((TransactionWrapper.HibernateCallable) session -> processIds
                .stream()
                .map(processId -> ElasticIndexingRequest
                        .builder()
                        .processId(processId)
                        .activityId(null)
                        .toDelete(false)
                        .visibleToQueue(false)
                        .build())
                .map(indexingRequest -> elasticIndexingQueueDao.save(indexingRequest))
                .collect(Collectors.toList()));
        return new IndexingTransactionImpl(indexingRequestIds);
    }

    @Override
    public IndexingTransaction startIndexingProcessDeletion(List<String> processIds) {
        // Same flow as startIndexingProcess, but each request has toDelete true, so it records a
        // removal from the index.
        log.info("Persisting sync indexing request of processes deletion [{}]", processIds);
        final List<Long> indexingRequestIds = (List<Long>) transactionWrapper.doInNewHibernateTransaction((TransactionWrapper.HibernateCallable) session -> processIds
                .stream()
                .map(processId -> ElasticIndexingRequest
                        .builder()
                        .processId(processId)
                        .activityId(null)
                        .toDelete(true)
                        .visibleToQueue(false)
                        .build())
                .map(indexingRequest -> elasticIndexingQueueDao.save(indexingRequest))
                .collect(Collectors.toList()));
        return new IndexingTransactionImpl(indexingRequestIds);
    }

    @Override
    public IndexingTransaction startIndexingActivity(String processId, String activityId) {
        // ImmutableMap.of throws NullPointerException for a null processId before anything is
        // saved.
        ImmutableMap<String, List<String>> processToActivitiesMap = ImmutableMap.of(processId, Collections.singletonList(activityId));
        return startIndexingActivity(processToActivitiesMap);
    }

    @Override
    public IndexingTransaction startIndexingActivityDeletion(Map<String, List<String>> processToActivitiesMap) {
        // One hidden deletion request is saved per activity id, with toDelete true. A process with
        // an empty activity list contributes nothing.
        log.info("Persisting sync indexing request of activities deletion [{}]", processToActivitiesMap);
        final List<Long> indexingRequestIds = (List<Long>) transactionWrapper.doInNewHibernateTransaction((TransactionWrapper.HibernateCallable) session -> processToActivitiesMap.entrySet()
                .stream()
                .flatMap(entry ->
                        entry
                                .getValue()
                                .stream()
                                .map(activityId -> ElasticIndexingRequest
                                        .builder()
                                        .processId(entry.getKey())
                                        .activityId(activityId)
                                        .toDelete(true)
                                        .visibleToQueue(false)
                                        .build()))
                .map(indexingRequest -> elasticIndexingQueueDao.save(indexingRequest))
                .collect(Collectors.toList()));
        return new IndexingTransactionImpl(indexingRequestIds);
    }

    @Override
    public IndexingTransaction startIndexingActivity(Map<String, List<String>> processToActivitiesMap) {
        // Unlike the asynchronous activity path, these requests carry no priority, since the
        // method takes none.
        log.info("Persisting sync indexing request of activities [{}]", processToActivitiesMap);
        final List<Long> indexingRequestIds = (List<Long>) transactionWrapper.doInNewHibernateTransaction((TransactionWrapper.HibernateCallable) session -> processToActivitiesMap.entrySet()
                .stream()
                .flatMap(entry ->
                        entry
                                .getValue()
                                .stream()
                                .map(activityId -> ElasticIndexingRequest
                                        .builder()
                                        .processId(entry.getKey())
                                        .activityId(activityId)
                                        .toDelete(false)
                                        .visibleToQueue(false)
                                        .build()))
                .map(indexingRequest -> elasticIndexingQueueDao.save(indexingRequest))
                .collect(Collectors.toList()));
        return new IndexingTransactionImpl(indexingRequestIds);
    }

    /**
     * An inner, non-static class, so it uses the enclosing service's DAO and transaction wrapper.
     * It holds only the ids saved by one start call. In try-with-resources, a commit before the
     * block ends turns close into a no-op. An exception before the commit leaves committed false,
     * so close hands the requests to the queue.
     */
    @RequiredArgsConstructor
    private class IndexingTransactionImpl implements IndexingTransaction {

        private final List<Long> indexingRequestIds;

        /**
         * Set only after commit's transaction returns normally; if commit throws, close still
         * reschedules the requests.
         */
        private boolean committed = false;

        @Override
        public void commit() {
            // Each id is reloaded in a fresh transaction. Ids whose rows no longer exist are
            // logged and skipped rather than failing the commit. Setting indexedAt records the
            // requests as done, while visibleToQueue stays false.
            transactionWrapper.doInNewHibernateTransaction((TransactionWrapper.HibernateRunnable) session -> {
                final List<ElasticIndexingRequest> indexingRequests = indexingRequestIds
                        .stream()
                        .map(id -> {
                            final ElasticIndexingRequest indexingRequest = elasticIndexingQueueDao.get(id);
                            if (indexingRequest == null) {
                                log.warn("Could not find elastic request by id {}, skipping processing it", id);
                            }
                            return indexingRequest;
                        })
                        .filter(Objects::nonNull)
                        .collect(Collectors.toList());
                for (ElasticIndexingRequest indexingRequest : indexingRequests) {
                    // Each request gets its own new Date, so the timestamps within one commit can
                    // differ slightly.
                    indexingRequest.setIndexedAt(new Date());
                    session.update(indexingRequest);
                }
                log.info("Committing indexing requests {}", indexingRequests);
            });
            committed = true;
        }

        @Override
        public void close() {
            // After a commit, close does nothing. Without a commit, each call to close repeats the
            // visibility update.
            if (committed) {
                return;
            }
            log.warn("Failed to perform synchronous indexing, rescheduling it asynchronously");
            // The same reload-and-skip pattern as commit, but here visibleToQueue is set to true.
            // This passes the saved requests to the asynchronous queue instead of dropping them,
            // and indexedAt is left unset.
            transactionWrapper.doInNewHibernateTransaction((TransactionWrapper.HibernateRunnable) session -> {
                final List<ElasticIndexingRequest> indexingRequests = indexingRequestIds
                        .stream()
                        .map(id -> {
                            final ElasticIndexingRequest indexingRequest = elasticIndexingQueueDao.get(id);
                            if (indexingRequest == null) {
                                log.warn("Could not find elastic request by id {}, skipping processing it", id);
                            }
                            return indexingRequest;
                        })
                        .filter(Objects::nonNull)
                        .collect(Collectors.toList());
                for (ElasticIndexingRequest indexingRequest : indexingRequests) {
                    indexingRequest.setVisibleToQueue(true);
                    session.update(indexingRequest);
                }
                log.info("Committing indexing requests {}", indexingRequests);
            });
        }
    }

}
