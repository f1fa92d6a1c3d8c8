/*
 * Sends workflow documents to Elasticsearch asynchronously in fixed-size bulk batches, and handles
 * each batch's outcome in a completion callback. index maps the documents to ElasticDocumentModel
 * and hands them to indexBatch, which partitions them and starts one indexAsync call per batch
 * without waiting for it. If a bulk response reports item errors, the whole batch is put back on
 * the indexing queue through addDocumentToAsyncQueue. If the request itself fails, indexAsyncRetry
 * resubmits the batch after a delay. Once the retry budget runs out, it records
 * lastIndexedActivityId on the scheduled task and cancels that task. The retryDto is shared by
 * every batch of one call, so all of them draw on one retry counter.
 */
package com.valdador.pwfl.indexer.workflow.scheduledtask.service;

import co.elastic.clients.elasticsearch.core.bulk.BulkResponseItem;

import com.google.common.collect.Lists;
import com.valdador.pwfl.administration.scheduledtask.info.ScheduledTaskInfoService;
import com.valdador.pwfl.administration.scheduledtask.logging.ScheduledTaskLoggerFactory;
import com.valdador.pwfl.elastic.service.ElasticQueueService;
import com.valdador.pwfl.indexer.client.ElasticClient;
import com.valdador.pwfl.indexer.client.config.ElasticConfig;
import com.valdador.pwfl.indexer.client.model.ElasticDocumentModel;
import com.valdador.pwfl.indexer.exception.IndexingException;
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
import java.util.stream.Collectors;

import lombok.SneakyThrows;
import lombok.extern.slf4j.Slf4j;

import org.slf4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;

@Slf4j
public abstract class AsyncIndexingRepository<T extends AbstractDocument> {

    /**
     * Documents per bulk request unless a subclass changes batchSize.
     */
    private static final int DEFAULT_BATCH_SIZE = 10000;

    protected ElasticClient elasticClient;

    private ElasticQueueService elasticQueueService;

    protected ElasticConfig elasticConfig;

    private ScheduledTaskInfoService scheduledTaskInfoService;

    /**
     * Second logger for the scheduled-task history, so that messages logged through it appear in
     * the task's log as well as the application log.
     */
    private final Logger taskLog = ScheduledTaskLoggerFactory.getHistoryLogger();

    /**
     * Passed to Guava Lists.partition, which rejects values below 1.
     */
    protected int batchSize = DEFAULT_BATCH_SIZE;

    /**
     * SneakyThrows lets checked exceptions escape without a throws clause.
     */
    @SneakyThrows
    public void index(List<T> documents, IndexProcessesAndActivitiesRetryDto retryDto, Long lastIndexedActivityId) {
        // An empty list returns before anything is logged or sent.
        if (documents.isEmpty()) {
            return;
        }
        log.info("Async indexing [{}] documents with retryDto [{}]", documents.size(), retryDto);
        taskLog.info("Async indexing [{}] documents with retryDto [{}]", documents.size(), retryDto);
        List<ElasticDocumentModel> mappedDocuments = documents.stream().map(AbstractDocument::toDocument).collect(
                Collectors.toList());
        indexBatch(mappedDocuments, retryDto, lastIndexedActivityId);
    }

    /**
     * Guava Lists.partition splits the list into consecutive views; for 25,000 documents with
     * batchSize 10000 that gives batches of 10000, 10000 and 5000. The catch only sees exceptions
     * thrown while a request is being started, because failures of the requests themselves arrive
     * later in the callbacks.
     */
    protected void indexBatch(List<ElasticDocumentModel> mappedDocuments, IndexProcessesAndActivitiesRetryDto retryDto, Long lastIndexedActivityId) {
        List<ElasticDocumentModel> mappedDocumentsWithoutIndexed = new ArrayList<>(mappedDocuments);
        try {
            for (List<ElasticDocumentModel> elasticDocumentModels : Lists.partition(mappedDocuments, batchSize)) {
                // Returns as soon as the request is started, so several batches can be in flight
                // at once.
                indexAsync(elasticDocumentModels, retryDto, lastIndexedActivityId);
                mappedDocumentsWithoutIndexed.removeAll(elasticDocumentModels);
            }
        } catch (Exception e) {
            throw new IndexingException("Error during indexing documents", e);
        }
    }

    /**
     * Runs as a CompletableFuture callback once the bulk request ends, usually on another thread,
     * so exceptions here never reach the caller of index.
     */
    protected void indexAsync(List<ElasticDocumentModel> documents, IndexProcessesAndActivitiesRetryDto retryDto, Long lastIndexedActivityId) {
        elasticClient.indexAsync(documents)
                .whenComplete((bulkResponse, exception) -> {
                    try {
                        // the response is absent when the request itself failed
                        if (Objects.nonNull(bulkResponse)) {
                            // A bulk request can succeed as a whole while some items fail; only
                            // the items that carry an error object are kept.
                            List<BulkResponseItem> errors =
                                    bulkResponse.items().stream()
                                            .filter(item -> item.error() != null)
                                            .collect(Collectors.toList());
                            if (!errors.isEmpty()) {
                                // Gives one line per failed item, in the form "<index> reason:
                                // <reason>".
                                String incorrectlyDocsLog = errors.stream()
                                        .map(item -> String.join(" reason: ",
                                                item.index(),
                                                item.error().reason())
                                        ).collect(Collectors.joining("\n"));
                                log.error("The package contains incorrectly indexed documents:");
                                log.error(incorrectlyDocsLog);
                                taskLog.error("The package contains incorrectly indexed documents:");
                                taskLog.error(incorrectlyDocsLog);
                                // Every document of the batch is queued again, not only the items
                                // that reported an error.
                                for (ElasticDocumentModel document : documents) {
                                    addDocumentToAsyncQueue(document.getDocument());
                                }
                            }
                        }
                        // A non-null exception means the request did not complete, so the same
                        // batch goes through the retry path.
                        if (Objects.nonNull(exception)) {
                            log.error("Elastic async index exception ", exception);
                            taskLog.error("Elastic async index exception ", exception);
                            indexAsyncRetry(documents, retryDto, lastIndexedActivityId);
                        }
                    } catch (Exception e) {
                        log.warn("Error occurred while handling elastic async indexing completion", e);
                    }
                });
    }

    /**
     * With maxRetry 3 and the counter starting at 0, a batch can be resent three times in all, and
     * the fourth failure of any batch sharing this retryDto cancels the task. Each resend calls
     * indexAsync again, which registers a new callback for the new attempt.
     */
    @SneakyThrows
    private void indexAsyncRetry(List<ElasticDocumentModel> documents, IndexProcessesAndActivitiesRetryDto retryDto, Long lastIndexedActivityId) {
        boolean retry;
        // Callbacks of concurrent batches share this retryDto, so the check and the increment run
        // under its lock to keep the shared counter consistent.
        synchronized (retryDto) {
            retry = retryDto.getRetryCounter() < retryDto.getMaxRetry();
            if (retry) {
                retryDto.setRetryCounter(retryDto.getRetryCounter() + 1);
            }
        }
        if (retry) {
            // The wait time is in seconds; a value of 5 blocks the callback thread for 5000 ms.
            Thread.sleep(retryDto.getWaitForRetryTime() * 1000L);
            indexAsync(documents, retryDto, lastIndexedActivityId);
        } else {
            //add parameter data of last activity for the processes which were already indexed
            if (lastIndexedActivityId != null) {
                // Stored as a string parameter of the task, so that a later run of the task can
                // read where indexing got to.
                scheduledTaskInfoService.updateTaskParameterValue(retryDto.getTaskId(), "lastIndexedActivityId", String.valueOf(lastIndexedActivityId));
            }
            // Cancels the whole scheduled task through the global ScheduledTasksManager singleton,
            // not only this batch.
            ScheduledTasksManager.getInstance().getExecutor().cancelTask(retryDto.getTaskId());
        }
    }

    /**
     * Queues activities by process id and activity id at NORMAL priority, and processes by process
     * id only. Other model types, and null, are logged and skipped.
     */
    private void addDocumentToAsyncQueue(AbstractDocumentModel documentModel) {
        if (documentModel instanceof ActivityModel) {
            ActivityModel activityModel = (ActivityModel) documentModel;
            elasticQueueService.addActivityIndexingRequestToQueue(
                    activityModel.getProcessDetails().getProcessId(),
                    activityModel.getActivityDetails().getActivityId(),
                    ElasticIndexingPriority.NORMAL);
        } else if (documentModel instanceof ProcessModel) {
            ProcessModel processModel = (ProcessModel) documentModel;
            elasticQueueService.addProcessIndexingRequestToQueue(
                    processModel.getProcessDetails().getProcessId()
            );
        } else if (documentModel != null) {
            log.warn("Unrecognized elastic document model class [{}], skipping adding it to async queue", documentModel.getClass().getName());
        } else {
            log.warn("Elastic document model is null, skipping adding it to async queue");
        }
    }

    /**
     * Setter injection, so subclasses get all four collaborators without declaring them
     * themselves.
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
