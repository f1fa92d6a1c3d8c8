/*
 * Immutable request naming one activity in one process, and whether the Shark activity service
 * must be used.
 */
package com.valdador.pwfl.indexer.workflow.activity.scheduler.model;

import com.valdador.pwfl.indexer.scheduler.model.IndexingSchedulerModel;

import lombok.Builder;
import lombok.Value;

@Value
@Builder
public class ActivityIndexingSchedulerModel extends IndexingSchedulerModel {

	String processId;
	String activityId;
	boolean forceSharkService;

}
