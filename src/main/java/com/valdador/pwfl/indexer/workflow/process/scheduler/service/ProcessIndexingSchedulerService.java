/*
 * Declares indexing of processes by id, optionally through the shark service and waiting for
 * completion, and deletion of processes together with their activities.
 */
package com.valdador.pwfl.indexer.workflow.process.scheduler.service;

import com.valdador.pwfl.indexer.exception.ElasticConnectionException;

import java.util.List;

public interface ProcessIndexingSchedulerService {
    void index(String processId, boolean useSharkService, boolean wait) throws ElasticConnectionException;

    void index(List<String> processIds, boolean useSharkService, boolean wait);

    void deleteWithActivities(List<String> processIds);
}
