/*
 * Runs queued activity indexing requests. Each model names a process and an activity, and is
 * skipped if its process is in the deleted-processes cache. Otherwise it goes to the activity
 * indexing service without waiting or processing checks. On an Elastic connection failure the same
 * model gets a delay and is scheduled again, so a failing model is rescheduled after each such
 * failure. Two models match when process id, activity id and Shark flag are all equal.
 */
package com.valdador.pwfl.indexer.workflow.activity.scheduler;

import com.valdador.pwfl.indexer.exception.ElasticConnectionException;
import com.valdador.pwfl.indexer.scheduler.DocumentIndexingScheduler;
import com.valdador.pwfl.indexer.workflow.activity.scheduler.model.ActivityIndexingSchedulerModel;
import com.valdador.pwfl.indexer.workflow.activity.scheduler.service.ActivityIndexingSchedulerService;
import com.valdador.pwfl.indexer.workflow.process.cache.DeletedProcessesCache;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ActivityIndexingScheduler extends DocumentIndexingScheduler<ActivityIndexingSchedulerModel> {

	private static final Logger log = LoggerFactory.getLogger(ActivityIndexingScheduler.class);

	@Autowired
	private ActivityIndexingSchedulerService activityIndexingSchedulerService;

	@Autowired
	private DeletedProcessesCache deletedProcessesCache;

	protected ActivityIndexingScheduler() {
		super("Activity");
	}

	@Override
	protected void indexing(ActivityIndexingSchedulerModel schedulerModel) {
		// Models for deleted processes are dropped without indexing or rescheduling.
		if (deletedProcessesCache.isProcessDeleted(schedulerModel.getProcessId())) {
			return;
		}
		try {
			// The two false arguments are waitFor and checkProcessing.
			activityIndexingSchedulerService.index(schedulerModel.getProcessId(), schedulerModel.getActivityId(),
					schedulerModel.isForceSharkService(), false, false);
		} catch (ElasticConnectionException e) {
			log.warn("Elastic connection exception occurred while indexing, rescheduling activity model [{}]", schedulerModel);
			schedulerModel.setDelay(5_000);
			schedule(schedulerModel);
		}
	}

	@Override
	protected boolean contains(ActivityIndexingSchedulerModel schedulerModel, ActivityIndexingSchedulerModel nextModel) {
		return nextModel.getProcessId().equals(schedulerModel.getProcessId())
				&& nextModel.getActivityId().equals(schedulerModel.getActivityId())
				&& (nextModel.isForceSharkService() == schedulerModel.isForceSharkService());
	}

}
