/*
 * Indexes activities either one at a time, with caller-chosen waiting and processing checks, or in
 * bulk from a map of process id to activity ids.
 */
package com.valdador.pwfl.indexer.workflow.activity.scheduler.service;

import com.valdador.pwfl.indexer.exception.ElasticConnectionException;

import java.util.List;
import java.util.Map;

public interface ActivityIndexingSchedulerService {

	void index(String processId, String activityId, boolean forceSharkService, boolean waitFor, boolean checkProcessing) throws ElasticConnectionException;

	void index(Map<String, List<String>> activityIds, boolean forceSharkService, boolean waitFor);

}
