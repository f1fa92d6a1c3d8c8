/*
 * Declares synchronous Elasticsearch work on process documents: indexing one or many processes,
 * deleting processes together with their activities, and renaming a login.
 */
package com.valdador.pwfl.indexer.workflow.process.scheduler.service;

import java.util.List;

public interface ProcessSyncIndexingService {

    void index(String processId, boolean forceSharkService, boolean waitFor);

    void index(List<String> processIds, boolean forceSharkService, boolean waitFor);

    void deleteWithActivities(List<String> processIds);

    String updateLogin(String oldLogin, String newLogin);
}
