/*
 * Saves pending indexing requests from an in-memory blocking queue to a JSON file under the
 * plusworkflow.home directory, and loads them back into a queue. saveQueueToDisk drains the queue,
 * keeps only the process id, activity id and delete flag of each request, and writes them with
 * Jackson. restoreQueueFromDiskIfPresent reads that file, rebuilds fresh request entities, appends
 * them to the given queue and deletes the file. Both methods use the same file location.
 */
package com.valdador.pwfl.indexer.queue;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.valdador.pwfl.config.Environment;
import com.valdador.pwfl.elastic.ElasticIndexingRequest;

import java.beans.ConstructorProperties;
import java.io.File;
import java.nio.file.Paths;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.stream.Collectors;

import lombok.Getter;
import lombok.Setter;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Component;

@Slf4j
@Component
public class ElasticQueueSerializer {

    public void saveQueueToDisk(BlockingQueue<ElasticIndexingRequest> pendingRequestsQueue) throws Exception {
        List<ElasticIndexingRequest> indexingRequests = new LinkedList<>();
        // drainTo empties the queue into the list, so the file gets every request pending at that
        // moment in queue order.
        pendingRequestsQueue.drainTo(indexingRequests);

        LinkedList<ElasticIndexingRequestDto> mappedIndexingRequests = indexingRequests.stream()
                .map(ElasticIndexingRequestDto::new)
                .collect(Collectors.toCollection(LinkedList::new));

        File elasticQueueBackupFile = getElasticQueueBackupFile();

        ObjectMapper objectMapper = new ObjectMapper();
        // Overwrites any existing backup file at that path.
        objectMapper.writeValue(elasticQueueBackupFile, mappedIndexingRequests);
        log.info("Elastic queue content backup created successfully");
    }

    public void restoreQueueFromDiskIfPresent(BlockingQueue<ElasticIndexingRequest> pendingRequestsQueue) throws Exception {
        File elasticQueueBackupFile = getElasticQueueBackupFile();

        // No file means nothing was saved, and the queue is left unchanged.
        if (!elasticQueueBackupFile.exists()) {
            return;
        }

        if (!elasticQueueBackupFile.isFile()) {
            log.warn("Elastic queue content backup is not a file - this shouldn't happen. Skipping queue restoring");
            return;
        }

        TypeReference<LinkedList<ElasticIndexingRequestDto>> typeReference =
                new TypeReference<LinkedList<ElasticIndexingRequestDto>>() {
                };

        ObjectMapper objectMapper = new ObjectMapper();
        // A read or parse failure throws before the file is deleted, so the backup remains on
        // disk.
        LinkedList<ElasticIndexingRequestDto> mappedIndexingRequests =
                objectMapper.readValue(elasticQueueBackupFile, typeReference);

        LinkedList<ElasticIndexingRequest> indexingRequests = mappedIndexingRequests.stream()
                .map(this::toEntity)
                .collect(Collectors.toCollection(LinkedList::new));

        // Restored requests go after anything already in the queue.
        pendingRequestsQueue.addAll(indexingRequests);

        // Deletion comes only after the queue has been filled; if it fails, the same requests are
        // restored again on the next call.
        boolean successfullyDeleted = elasticQueueBackupFile.delete();
        if (successfullyDeleted) {
            log.info("Elastic queue content backup restored successfully");
        } else {
            log.warn("Elastic queue content backup could not be deleted after being restored - this shouldn't happen.");
            log.warn("This will most likely lead to backup file being read again at next server restart!");
        }
    }

    private File getElasticQueueBackupFile() {
        return Paths.get(Environment.get("plusworkflow.home"), "elastic_queue_backup.json").toAbsolutePath().toFile();
    }

    /**
     * The backup holds only three fields, so the rebuilt entity gets a new addedAt, no indexedAt,
     * is visible to the queue and is not marked as error.
     */
    private ElasticIndexingRequest toEntity(ElasticIndexingRequestDto mappedIndexingRequest) {
        return ElasticIndexingRequest.builder()
                .processId(mappedIndexingRequest.getProcessId())
                .activityId(mappedIndexingRequest.getActivityId())
                .toDelete(mappedIndexingRequest.isToDelete())
                .addedAt(new Date())
                .indexedAt(null)
                .visibleToQueue(true)
                .markedAsError(false)
                .build();
    }

    /**
     * JSON shape of the backup: only processId, activityId and toDelete are saved.
     */
    private static class ElasticIndexingRequestDto {

        @Getter
        @Setter
        private String processId;

        @Getter
        @Setter
        private String activityId;

        @Getter
        @Setter
        private boolean toDelete;

        @SuppressWarnings("unused")
        public ElasticIndexingRequestDto() {
        }

        @ConstructorProperties({"processId", "activityId", "toDelete"})
        public ElasticIndexingRequestDto(String processId, String activityId, boolean toDelete) {
            this.processId = processId;
            this.activityId = activityId;
            this.toDelete = toDelete;
        }

        public ElasticIndexingRequestDto(ElasticIndexingRequest indexingRequest) {
            processId = indexingRequest.getProcessId();
            activityId = indexingRequest.getActivityId();
            toDelete = indexingRequest.isToDelete();
        }
    }

}
