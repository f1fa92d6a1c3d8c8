/*
 * Contract for synchronous activity indexing: one activity or a process-to-activities map, a login
 * rewrite across indexed activities, and deletion of activities grouped by process.
 */
package com.valdador.pwfl.indexer.workflow.activity.scheduler.service;

import java.util.List;
import java.util.Map;

public interface ActivitySyncIndexingService {

    void index(String processId, String activityId, boolean forceSharkService, boolean waitFor, boolean checkProcessing);

    void index(Map<String, List<String>> activityIds, boolean forceSharkService, boolean waitFor);

    String updateLogin(String oldLogin, String newLogin);

    void deleteActivities(Map<String, List<String>> processToActivitiesMap);
}
