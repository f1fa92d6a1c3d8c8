/*
 * Renders a task-list favourite, either as a favourite entry or as a tile gadget, producing its
 * name, type, description, work-list link, icon and a count of the current user's activities.
 * Favourite output reads the activity state parameter from getFavourite(), while tile output reads
 * it from getTileDto(), so each render path needs its matching object set before it is called.
 * Counting turns the parameter into a user activity state, looks up the ActivityService counting
 * method bound to that state and calls it with the current user's name.
 */
package com.valdador.pwfl.favourites.workflow;

import com.valdador.pwfl.favourites.FavouriteElement;
import com.valdador.pwfl.favourites.support.UserHelper;
import com.valdador.pwfl.favourites.support.model.DisplayNameMode;
import com.valdador.pwfl.favourites.view.support.FavouritesRendererSupport;
import com.valdador.pwfl.web.ui.DivanteIcon;
import com.valdador.pwfl.workflow.activity.ActivitiesCounter;
import com.valdador.pwfl.workflow.activity.ActivityService;
import com.valdador.pwfl.workflow.activity.FinishedUserActivityState;
import com.valdador.pwfl.workflow.activity.OpenUserActivityState;
import com.valdador.pwfl.workflow.activity.UserActivityState;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

/*
 * Task favourites renderer
 * 
 */

public class TaskFavouriteRenderer extends FavouritesRendererSupport {

	/**
	 * Supplies the current user whose name is passed to the activity counter.
	 */
	@Autowired
	private UserHelper userHelper;
	/**
	 * Owner of the counting methods that getActivitiesProviderMap binds to each activity state.
	 */
	@Autowired
	private ActivityService activityService;

	/**
	 * In SYSTEM display mode the name comes from a message key: a blank parameter uses the generic
	 * task name key, otherwise the parameter is embedded, e.g. parameter abc gives key
	 * fav.task.abc.name; any other mode defers to the superclass.
	 */
	@Override
	public String renderName() {
		FavouriteElement element = getFavourite();
		if (element.getDisplayNameMode() == DisplayNameMode.SYSTEM) {
			return StringUtils.isBlank(element.getParameter())
					? getMessageSource().getMessage("fav.task.name")
					: getMessageSource().getMessage(String.format("fav.task.%s.name", element.getParameter()));
		} else {
			return super.renderName();
		}
	}

	@Override
	public boolean shouldRender() {
		return true;
	}

	@Override
	public boolean shouldTileGadgetRender() {
		return shouldRender();
	}

	@Override
	public String renderType() {
		return getMessageSource().getMessage("fav.task.type");
	}

	@Override
	public String renderTileGadgetType() {
		return renderType();
	}
	
	@Override
	public String renderDescription() {
		return getMessageSource().getMessage("fav.task.desc");
	}

	@Override
	public String renderTileGadgetDescription() {
		return renderDescription();
	}

	/**
	 * Links to the work list, adding the parameter as the activityState query value when it is not
	 * blank, e.g. parameter X gives ShowWorkListAction.do?activityState=X; a blank parameter gives
	 * the plain path.
	 */
	@Override
	public String renderAction() {
		String path = StringUtils.isNotBlank(getFavourite().getParameter())
				? String.format("ShowWorkListAction.do?activityState=%s", getFavourite().getParameter())
				: "ShowWorkListAction.do";
		return getAnchor(path, getMessageSource().getMessage("Wejdz"), getFavourite().isNewWindow());
	}

	/**
	 * Same link as renderAction, but built from the tile's parameter and new-window flag.
	 */
	@Override
	public String renderTileGadgetAction() {
		String path = StringUtils.isNotBlank(getTileDto().getParameter())
				? String.format("ShowWorkListAction.do?activityState=%s", getTileDto().getParameter())
				: "ShowWorkListAction.do";
		return getAnchor(path, getMessageSource().getMessage("Wejdz"), getTileDto().getNewWindow());
	}
	
	/**
	 * Count for the favourite's own parameter; renderTileGadgetCount does the same from the tile
	 * DTO's parameter.
	 */
	@Override
	public String renderCount() {
		return String.valueOf(getCount(getFavourite().getParameter()));
	}
	
	@Override
	public String renderTileGadgetCount() {
		return String.valueOf(getCount(getTileDto().getParameter()));
	}

	/**
	 * Resolves the counter for the given state and asks it for the current user's count; callers
	 * turn the long result into text.
	 */
	private long getCount(String activityState) {
		ActivitiesCounter counter = resolveActivitiesCounter(activityState);
		// The second argument is always an empty list, so the counter receives no list entries.
		return counter.countActivities(userHelper.getUser().getUserName(), Collections.emptyList());
	}

	@Override
	public String renderIcon() {
		return DivanteIcon.FOLDER_PLUS.getCode();
	}

	@Override
	public String renderTileGadgetIcon() {
		return renderIcon();
	}

	@Override
	public String renderTileColor() {
		return null;
	}

	@Override
	public String renderTileGadgetColor() {
		return null;
	}

	/**
	 * Maps a parameter to a counter in two steps, each falling back to open activities: a
	 * parameter that matches no state value resolves to OPEN, and a resolved state without a map
	 * entry still counts open activities assigned to the user.
	 */
	private ActivitiesCounter resolveActivitiesCounter(String activityState) {
		Map<UserActivityState, ActivitiesCounter> userActivityStateCounters = getActivitiesProviderMap();

		// Finished states are placed before open ones, so if a finished and an open state ever
		// shared a value, the search below would pick the finished one.
		List<UserActivityState> userActivityStates = Stream.of(FinishedUserActivityState.values(), OpenUserActivityState.values())
				.flatMap(Arrays::stream)
				.collect(Collectors.toList());

		UserActivityState userActivityState = userActivityStates.stream()
				.filter(state -> state.getValue().equals(activityState))
				.findFirst()
				.orElse(OpenUserActivityState.OPEN);

		return userActivityStateCounters.getOrDefault(userActivityState, this.activityService::countOpenActivitiesAssignedToUser);
	}

	/**
	 * Builds a new map on every call, binding ten states to ActivityService methods; the method
	 * references capture activityService here, so it must already be injected when counting
	 * starts.
	 */
	private Map<UserActivityState, ActivitiesCounter> getActivitiesProviderMap() {
		Map<UserActivityState, ActivitiesCounter> userActivityStateCounters = new HashMap<>();
		userActivityStateCounters.put(OpenUserActivityState.OPEN, activityService::countOpenActivitiesAssignedToUser);
		userActivityStateCounters.put(OpenUserActivityState.NEW, activityService::countNewActivitiesAssignedToUser);
		userActivityStateCounters.put(OpenUserActivityState.RUNNING, activityService::countRunningActivitiesAssignedToUser);
		userActivityStateCounters.put(OpenUserActivityState.WAITING_TO_START, activityService::countWaitingToStartActivitiesAssignedToUser);
		userActivityStateCounters.put(OpenUserActivityState.IN_SUBSTITUTION, activityService::countActivitiesInSubstitutionAssignedToUser);
		userActivityStateCounters.put(OpenUserActivityState.EXCEEDED_DEADLINE, activityService::countOpenActivitiesWithExceededDeadlineAssignedToUser);
		userActivityStateCounters.put(FinishedUserActivityState.FINISHED, activityService::countAllFinishedActivitiesForUser);
		userActivityStateCounters.put(FinishedUserActivityState.FAILED, activityService::countFailedFinishedActivitiesForUser);
		userActivityStateCounters.put(FinishedUserActivityState.SUCCESSFUL, activityService::countSuccessfulFinishedActivitiesForUser);
		userActivityStateCounters.put(FinishedUserActivityState.PROCESSING, activityService::countProcessingFinishedActivitiesForUser);
		return userActivityStateCounters;
	}
}
