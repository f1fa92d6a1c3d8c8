/*
 * Sends workflow documents to Elasticsearch on behalf of a scheduled task, in either an
 * asynchronous or a synchronous mode. Both modes convert documents to Elastic models and split
 * them into batches of at most batchSize, which is 10,000 unless a subclass changes it. Both share
 * one retry DTO whose counter is bounded by its maximum retry count. When the documents of a batch
 * come back with per-item errors, the whole batch is queued for later indexing. When retries run
 * out, the last indexed activity id is saved as a task parameter and the scheduled task is
 * cancelled.
 */
package com.valdador.pwfl.indexer.workflow.scheduledtask.service;

import co.elastic.clients.elasticsearch.core.BulkResponse;
import co.elastic.clients.elasticsearch.core.bulk.BulkResponseItem;

import com.google.common.collect.Lists;
import com.valdador.pwfl.administration.scheduledtask.info.ScheduledTaskInfoService;
import com.valdador.pwfl.administration.scheduledtask.logging.ScheduledTaskLoggerFactory;
import com.valdador.pwfl.elastic.service.ElasticQueueService;
import com.valdador.pwfl.indexer.client.ElasticClient;
import com.valdador.pwfl.indexer.client.config.ElasticConfig;
import com.valdador.pwfl.indexer.client.model.ElasticDocumentModel;
import com.valdador.pwfl.indexer.exception.IndexingBatchSizeTooLargeException;
import com.valdador.pwfl.indexer.exception.IndexingException;
import com.valdador.pwfl.indexer.exception.IndexingRequestEntityTooLargeException;
import com.valdador.pwfl.indexer.model.AbstractDocument;
import com.valdador.pwfl.indexer.model.AbstractDocumentModel;
import com.valdador.pwfl.indexer.workflow.activity.model.ActivityModel;
import com.valdador.pwfl.indexer.workflow.process.model.ProcessModel;
import com.valdador.pwfl.indexer.workflow.scheduledtask.IndexProcessesAndActivitiesRetryDto;
import com.valdador.pwfl.scheduledTasks.ScheduledTasksManager;
import com.valdador.pwfl.workflow.indexer.ElasticIndexingPriority;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

import lombok.SneakyThrows;
import lombok.extern.slf4j.Slf4j;

import org.slf4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;

@Slf4j
public abstract class ScheduledTaskIndexingRepository<T extends AbstractDocument> {

    /**
     * Starting value of batchSize. The sync path halves its working size below this when
     * Elasticsearch reports a request as too large.
     */
    private final static int DEFAULT_BATCH_SIZE = 10_000;

    protected ElasticClient elasticClient;
    private ElasticQueueService elasticQueueService;
    protected ElasticConfig elasticConfig;
    private ScheduledTaskInfoService scheduledTaskInfoService;
    /**
     * Separate history logger, so indexing messages show in the scheduled task's own log as well
     * as the class log.
     */
    private final Logger taskLog = ScheduledTaskLoggerFactory.getHistoryLogger();
    protected int batchSize = DEFAULT_BATCH_SIZE;

    public void index(List<T> documents, IndexProcessesAndActivitiesRetryDto retryDto, Long lastIndexedActivityId) {
        if (documents.isEmpty()) {
            return;
        }

        log.info("Async indexing [{}] documents with retryDto [{}]", documents.size(), retryDto);
        taskLog.info("Async indexing [{}] documents with retryDto [{}]", documents.size(), retryDto);

        List<ElasticDocumentModel> mappedDocuments = documents.stream()
                .map(AbstractDocument::toDocument)
                .collect(Collectors.toList());

        indexBatch(mappedDocuments, retryDto, lastIndexedActivityId);
    }

    /**
     * Only starting the asynchronous requests can throw here, and that is wrapped in
     * IndexingException. Failures that arrive later are handled inside each request's completion
     * callback and never reach this method.
     */
    protected void indexBatch(List<ElasticDocumentModel> mappedDocuments, IndexProcessesAndActivitiesRetryDto retryDto, Long lastIndexedActivityId) {
        List<ElasticDocumentModel> mappedDocumentsWithoutIndexed = new ArrayList<>(mappedDocuments);
        try {
            // The partitions are views of the input list. With 25,000 documents and the default
            // size, three requests of 10,000, 10,000 and 5,000 are started without waiting for
            // each other.
            List<List<ElasticDocumentModel>> partitionedDocuments = Lists.partition(mappedDocuments, batchSize);
            for (List<ElasticDocumentModel> documents : partitionedDocuments) {
                indexAsync(documents, retryDto, lastIndexedActivityId);
                mappedDocumentsWithoutIndexed.removeAll(documents);
            }
        } catch (Exception e) {
            throw new IndexingException("Error during indexing documents", e);
        }
    }

    protected void indexAsync(List<ElasticDocumentModel> documents, IndexProcessesAndActivitiesRetryDto retryDto, Long lastIndexedActivityId) {
        CompletableFuture<BulkResponse> bulkResponseCompletableFuture = elasticClient.indexAsync(documents);
        // The callback runs when the request finishes. It handles per-item errors and
        // whole-request failure separately, and the two cases are not exclusive. Anything it
        // throws is only logged at warn level.
        bulkResponseCompletableFuture.whenComplete((bulkResponse, exception) -> {
            try {
                // no response is available when the request failed exceptionally
                List<BulkResponseItem> errors = bulkResponse == null ? List.of() : bulkResponse.items().stream()
                        .filter(item -> item.error() != null)
                        .collect(Collectors.toList());
                // Every document in the batch is queued again, not only the failed items, because
                // the items are not matched back to their documents.
                if (!errors.isEmpty()) {
                    String incorrectlyDocsLog = errors.stream()
                            .map(item -> String.join(" reason: ", item.index(), item.error().reason()))
                            .collect(Collectors.joining("\n"));
                    log.error("The package contains incorrectly indexed documents:");
                    log.error(incorrectlyDocsLog);
                    taskLog.error("The package contains incorrectly indexed documents:");
                    taskLog.error(incorrectlyDocsLog);
                    for (ElasticDocumentModel document : documents) {
                        this.addDocumentToAsyncQueue(document.getDocument());
                    }
                }

                // A non-null exception means the bulk request itself failed. In that case
                // bulkResponse is null, the error list is empty, and only the retry path runs.
                if (Objects.nonNull(exception)) {
                    log.error("Elastic async index exception ", exception);
                    taskLog.error("Elastic async index exception ", exception);
                    this.indexAsyncRetry(documents, retryDto, lastIndexedActivityId);
                }
            } catch (Exception e) {
                log.warn("Error occurred while handling elastic async indexing completion", e);
            }
        });
    }

    @SneakyThrows
    private void indexAsyncRetry(List<ElasticDocumentModel> documents, IndexProcessesAndActivitiesRetryDto retryDto, Long lastIndexedActivityId) {
        boolean retry;
        // Callbacks for different batches can finish at the same time and share this DTO. Locking
        // on it makes the check and the increment one step, so the total number of retries across
        // all batches stays within the maximum.
        synchronized (retryDto) {
            retry = retryDto.getRetryCounter() < retryDto.getMaxRetry();
            if (retry) {
                retryDto.setRetryCounter(retryDto.getRetryCounter() + 1);
            }
        }
        if (retry) {
            // The wait time is in seconds, converted to milliseconds. The sleep blocks whichever
            // thread ran the completion callback.
            Thread.sleep(retryDto.getWaitForRetryTime() * 1000L);
            indexAsync(documents, retryDto, lastIndexedActivityId);
        } else {
            if (lastIndexedActivityId != null) {
                scheduledTaskInfoService.updateTaskParameterValue(retryDto.getTaskId(), "lastIndexedActivityId", String.valueOf(lastIndexedActivityId));
            }
            ScheduledTasksManager.getInstance().getExecutor().cancelTask(retryDto.getTaskId());
        }
    }

    public void indexSync(List<T> documents, IndexProcessesAndActivitiesRetryDto retryDto, Long lastIndexedActivityId) {
        if (documents.isEmpty()) {
            return;
        }

        log.info("Sync indexing [{}] documents with retryDto [{}]", documents.size(), retryDto);
        taskLog.info("Sync indexing [{}] documents with retryDto [{}]", documents.size(), retryDto);

        List<ElasticDocumentModel> mappedDocuments = documents.stream()
                .map(AbstractDocument::toDocument)
                .collect(Collectors.toList());

        indexSyncBatch(mappedDocuments, retryDto, lastIndexedActivityId);
    }

    /**
     * Sends partitions one at a time and moves to the next one only after a partition succeeds. A
     * too-large error retries the same start index with half the size. Any other exception that
     * escapes, including the minimum-size error, is wrapped in IndexingException.
     */
    protected void indexSyncBatch(List<ElasticDocumentModel> mappedDocuments, IndexProcessesAndActivitiesRetryDto retryDto, Long lastIndexedActivityId) {
        try {
            // Capping at the list size keeps the first partition within bounds. For 3 documents
            // and a batch size of 10,000, one partition of 3 is sent.
            int currentBatchSize = Math.min(batchSize, mappedDocuments.size());
            int firstDocumentIndex = 0;

            while (firstDocumentIndex < mappedDocuments.size()) {
                int lastDocumentIndex = Math.min(firstDocumentIndex + currentBatchSize, mappedDocuments.size());
                List<ElasticDocumentModel> partition = mappedDocuments.subList(firstDocumentIndex, lastDocumentIndex);
                try {
                    indexSyncPartition(partition, retryDto, lastIndexedActivityId);
                    firstDocumentIndex = lastDocumentIndex;
                } catch (IndexingRequestEntityTooLargeException e) {
                    log.warn("Sync indexing batch size: {} is too large", partition.size());
                    taskLog.warn("Sync indexing batch size: {} is too large", partition.size());
                    if (partition.size() == 1) {
                        throw new IndexingBatchSizeTooLargeException("Indexing batch size has reached the minimum value");
                    } else {
                        // The reduced size stays in effect for the rest of the run and never grows
                        // back. For example, 10,000 too large becomes 5,000, then 2,500 if that
                        // also fails, and the later partitions use the smaller size.
                        currentBatchSize = Math.max(1, partition.size() / 2);
                    }
                }
            }
        } catch (Exception e) {
            throw new IndexingException("Error during sync indexing documents", e);
        }
    }

    protected void indexSyncPartition(List<ElasticDocumentModel> documents, IndexProcessesAndActivitiesRetryDto retryDto,
                                      Long lastIndexedActivityId) throws IndexingRequestEntityTooLargeException {
        try {
            // The second argument is passed as true. Any document ids returned as failed cause the
            // whole partition to be queued for async indexing.
            Set<String> errorIds = elasticClient.index(documents, true);
            if (!errorIds.isEmpty()) {
                log.error("The package contains incorrectly indexed documents, errorIds: {}", errorIds);
                taskLog.error("The package contains incorrectly indexed documents, errorIds: {}", errorIds);
                for (ElasticDocumentModel document : documents) {
                    this.addDocumentToAsyncQueue(document.getDocument());
                }
            }
        } catch (IndexingRequestEntityTooLargeException e) {
            // Rethrown unchanged so that indexSyncBatch can shrink the partition, instead of
            // treating it as a failure to retry.
            throw e;
        } catch (Exception e) {
            log.error("Elastic sync index exception ", e);
            taskLog.error("Elastic sync index exception ", e);
            // This call is made from inside the catch block. A too-large error thrown during the
            // retry therefore goes straight to indexSyncBatch and is not caught by the clauses
            // above.
            indexSyncRetry(documents, retryDto, lastIndexedActivityId);
        }
    }

    @SneakyThrows
    private void indexSyncRetry(List<ElasticDocumentModel> documents, IndexProcessesAndActivitiesRetryDto retryDto, Long lastIndexedActivityId) {
        // The counter is shared with later partitions of the same run and is not reset here.
        // Retries used on one partition reduce the retries left for the next.
        if (retryDto.getRetryCounter() < retryDto.getMaxRetry()) {
            Thread.sleep(retryDto.getWaitForRetryTime() * 1000L);
            retryDto.setRetryCounter(retryDto.getRetryCounter() + 1);
            // The recursion depth is bounded by the number of retries still left. Each level
            // sleeps first and then increments the counter.
            indexSyncPartition(documents, retryDto, lastIndexedActivityId);
        } else {
            // After the task is cancelled this method returns normally, so indexSyncBatch treats
            // the partition as done and moves on to the next one.
            if (lastIndexedActivityId != null) {
                scheduledTaskInfoService.updateTaskParameterValue(retryDto.getTaskId(), "lastIndexedActivityId", String.valueOf(lastIndexedActivityId));
            }
            ScheduledTasksManager.getInstance().getExecutor().cancelTask(retryDto.getTaskId());
        }
    }

    /**
     * Activities are queued with their process and activity ids at NORMAL priority, and processes
     * with their process id. Other model types and null are only logged, so those documents are
     * not queued again.
     */
    private void addDocumentToAsyncQueue(AbstractDocumentModel documentModel) {
        if (documentModel instanceof ActivityModel activityModel) {
            elasticQueueService.addActivityIndexingRequestToQueue(
                    activityModel.getProcessDetails().getProcessId(),
                    activityModel.getActivityDetails().getActivityId(),
                    ElasticIndexingPriority.NORMAL);
        } else if (documentModel instanceof ProcessModel processModel) {
            elasticQueueService.addProcessIndexingRequestToQueue(processModel.getProcessDetails().getProcessId());
        } else if (documentModel != null) {
            log.warn("Unrecognized elastic document model class [{}], skipping adding it to async queue", documentModel.getClass().getName());
        } else {
            log.warn("Elastic document model is null, skipping adding it to async queue");
        }
    }

    /**
     * The dependencies are injected through setters, so subclasses declared as Spring beans, such
     * as the activity repository, need no constructor of their own.
     */
    @Autowired
    public void setElasticClient(ElasticClient elasticClient) {
        this.elasticClient = elasticClient;
    }

    @Autowired
    public void setElasticIndexingQueueService(ElasticQueueService elasticQueueService) {
        this.elasticQueueService = elasticQueueService;
    }

    @Autowired
    public void setElasticConfig(ElasticConfig elasticConfig) {
        this.elasticConfig = elasticConfig;
    }

    @Autowired
    public void setScheduledTaskInfoService(ScheduledTaskInfoService scheduledTaskInfoService) {
        this.scheduledTaskInfoService = scheduledTaskInfoService;
    }
}
