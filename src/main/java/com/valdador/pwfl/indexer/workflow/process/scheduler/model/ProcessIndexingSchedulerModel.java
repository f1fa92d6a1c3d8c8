/*
 * Immutable process indexing request carrying a single process id, a list of process ids, a delete
 * flag and a Shark flag.
 */
package com.valdador.pwfl.indexer.workflow.process.scheduler.model;

import com.valdador.pwfl.indexer.scheduler.model.IndexingSchedulerModel;

import java.util.List;

import lombok.Builder;
import lombok.Value;

@Value
@Builder
public class ProcessIndexingSchedulerModel extends IndexingSchedulerModel {

	String processId;
	List<String> processIds;
	boolean delete;
	boolean forceSharkService;

}
