/*
 * Looks up each requested activity through the primary activity service, and through the Shark
 * service when needed. It converts the activity to an index model and hands the result to the
 * activity indexing repository. Both public methods share one private lookup. That lookup returns
 * null for activities that cannot be found or fetched, so callers skip them instead of failing.
 */
package com.valdador.pwfl.indexer.workflow.activity.scheduler.service.impl;

import com.valdador.pwfl.indexer.workflow.activity.converter.ActivityConverter;
import com.valdador.pwfl.indexer.workflow.activity.model.ActivityModel;
import com.valdador.pwfl.indexer.workflow.activity.repository.ActivityIndexingRepository;
import com.valdador.pwfl.indexer.workflow.activity.scheduler.service.ActivityIndexingSchedulerService;
import com.valdador.pwfl.util.exception.ServiceException;
import com.valdador.pwfl.workflow.activity.Activity;
import com.valdador.pwfl.workflow.activity.ActivityService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import lombok.SneakyThrows;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
public class ActivityIndexingSchedulerServiceImpl implements ActivityIndexingSchedulerService {

	private static final Logger log = LoggerFactory.getLogger(ActivityIndexingSchedulerServiceImpl.class);

	@Autowired
	@Qualifier("activityService")
	private ActivityService activityService;

	@Autowired
	@Qualifier("sharkActivityService")
	private ActivityService sharkActivityService;

	@Autowired
	private ActivityConverter activityConverter;

	@Autowired
	private ActivityIndexingRepository activityIndexingRepository;

	/**
	 * SneakyThrows lets checked exceptions from the calls inside leave this method undeclared, so
	 * a caller such as the activity scheduler can still catch ElasticConnectionException.
	 */
	@SneakyThrows
	@Override
	public void index(String processId, String activityId, boolean forceSharkService, boolean waitFor, boolean checkProcessing) {
		ActivityModel activityModel = getActivityModel(processId, activityId, forceSharkService, checkProcessing);
		// A missing activity has already been logged by the lookup, so nothing is indexed.
		if (activityModel == null) {
			return;
		}
		activityIndexingRepository.index(Collections.singletonList(activityModel), waitFor);
	}

	@SneakyThrows
	@Override
	public void index(Map<String, List<String>> activityIds, boolean forceSharkService, boolean waitFor) {
		List<ActivityModel> activityModels = new ArrayList<>();
		// Unlike the single-activity method, this always uses checkProcessing false, and null
		// results from getActivityModel are skipped.
		activityIds.forEach((processId, activityIdList) -> activityIdList
				.forEach(activityId -> {
					ActivityModel activityModel = getActivityModel(processId, activityId, forceSharkService, false);
					if (activityModel != null) {
						activityModels.add(activityModel);
					}
				}));
		// The repository is called even when every lookup failed; for example, an empty map gives
		// an empty list here.
		activityIndexingRepository.index(activityModels, waitFor);
	}

	private ActivityModel getActivityModel(String processId, String activityId, boolean forceSharkService, boolean checkProcessing) {
		// The primary lookup asks for assignments and process; the Shark lookup below also asks
		// for the process definition.
		Activity activity = activityService.getActivity(processId, activityId, "assignments", "process");
		// Fall back to the Shark service when the activity was not found or Shark is forced
		if (Objects.isNull(activity) || forceSharkService) {
			// Only ServiceException is caught here. For example, with forceSharkService true and a
			// failing Shark call, null is returned even if the primary service found the activity.
			try {
				activity = sharkActivityService.getActivity(processId, activityId, "assignments", "process",
						"processDefinition");
			} catch (ServiceException e) {
				log.error(
						"Error occurred while obtaining shark activity with process id [{}] and activity id [{}] with forceSharkService [{}], aborting indexing it.",
						processId, activityId, forceSharkService, e);
				return null;
			}
		}
		// Reached when both services returned null, or when Shark was forced and returned null.
		if (Objects.isNull(activity)) {
			log.error(
					"Tried to perform indexing activity with process id [{}] and activity id [{}] with forceSharkService [{}], but none was found, aborting indexing it.",
					processId, activityId, forceSharkService);
			return null;
		}
		return activityConverter.convert(activity, checkProcessing);
	}
}
