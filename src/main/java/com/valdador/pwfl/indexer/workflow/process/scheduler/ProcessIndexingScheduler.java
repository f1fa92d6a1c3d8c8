/*
 * Runs queued process indexing requests by passing the process id and Shark flag to the process
 * indexing service, skipping processes found in the deleted-processes cache. An Elastic connection
 * failure puts the same model back on the schedule with a delay of 5_000, so transient outages are
 * retried rather than lost.
 */
package com.valdador.pwfl.indexer.workflow.process.scheduler;

import com.valdador.pwfl.indexer.exception.ElasticConnectionException;
import com.valdador.pwfl.indexer.scheduler.DocumentIndexingScheduler;
import com.valdador.pwfl.indexer.workflow.process.cache.DeletedProcessesCache;
import com.valdador.pwfl.indexer.workflow.process.scheduler.model.ProcessIndexingSchedulerModel;
import com.valdador.pwfl.indexer.workflow.process.scheduler.service.ProcessIndexingSchedulerService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ProcessIndexingScheduler extends DocumentIndexingScheduler<ProcessIndexingSchedulerModel> {

	private static final Logger log = LoggerFactory.getLogger(ProcessIndexingScheduler.class);

	@Autowired
	private ProcessIndexingSchedulerService processIndexingSchedulerService;

	@Autowired
	private DeletedProcessesCache deletedProcessesCache;

	public ProcessIndexingScheduler() {
		super("Process");
	}

	@Override
	protected void indexing(ProcessIndexingSchedulerModel schedulerModel) {
		if (deletedProcessesCache.isProcessDeleted(schedulerModel.getProcessId())) {
			return;
		}
		try {
			processIndexingSchedulerService.index(schedulerModel.getProcessId(), schedulerModel.isForceSharkService(), false);
		} catch (ElasticConnectionException e) {
			log.warn("Elastic connection exception occurred while indexing, rescheduling process model [{}]", schedulerModel);
			schedulerModel.setDelay(5_000);
			schedule(schedulerModel);
		}
	}

	@Override
	protected boolean contains(ProcessIndexingSchedulerModel schedulerModel, ProcessIndexingSchedulerModel nextModel) {
		// Matching uses only the process id and Shark flag. The model's process id list and delete
		// flag play no part, so two models that differ only in those count as matching.
		return nextModel.getProcessId().equals(schedulerModel.getProcessId())
				&& nextModel.isForceSharkService() == schedulerModel.isForceSharkService();
	}
}
