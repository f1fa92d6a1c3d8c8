/*
 * Answers activity searches, process definition id lookups and counts for a user by passing the
 * right filter to an ActivityFinder query. Each public method does two things: it builds a list of
 * ActivityState values, or picks an ActivityStatusType (possibly null) for finished activities,
 * and it chooses an ActivityFinder method reference. It then hands both to a private helper, which
 * calls the reference through one of six nested functional interfaces. The only shared state is
 * the injected finder. Calls can come in any order, and paging, sorting and process definition
 * arguments pass through unchanged.
 */
package com.valdador.pwfl.workflow.activity.internal;

import com.valdador.pwfl.search.CountedResult;
import com.valdador.pwfl.search.SortDirection;
import com.valdador.pwfl.workflow.activity.ActivityFinder;
import com.valdador.pwfl.workflow.activity.ActivityState;
import com.valdador.pwfl.workflow.activity.ActivityStatusType;
import com.valdador.pwfl.workflow.activity.FinishedUserActivity;
import com.valdador.pwfl.workflow.activity.UserActivity;

import java.util.Arrays;
import java.util.List;

import lombok.RequiredArgsConstructor;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Lombok writes a constructor for the single final field and puts Autowired on it, so Spring
 * injects the ActivityFinder through that constructor. Adding another final field adds another
 * constructor parameter that Spring must also be able to supply.
 */
@Service
@RequiredArgsConstructor(onConstructor=@__(@Autowired))
public class AdvancedActivityServiceImpl implements AdvancedActivityService {

	/**
	 * This finder is the only collaborator. Every public method ends in exactly one call on it, so
	 * the filtering, paging and sorting all happen inside its queries.
	 */
	private final ActivityFinder activityFinder;
	
	@Override
	@Transactional
	public CountedResult<UserActivity> getOpenActivitiesAssignedToUser(String userName, List<String> processDefinitionIds, Integer start,
			Integer limit, String sortBy, SortDirection sortDirection) {
		// Open means both states here. The same pair is rebuilt on each call with Arrays.asList,
		// which gives a fixed-size list, so a finder that tried to add to or remove from it would
		// fail.
		List<ActivityState> activityStates = Arrays.asList(ActivityState.RUNNING, ActivityState.NOT_STARTED);
		// The method reference is matched against ActivitiesProvider. If the finder method's
		// parameter order or types change, this line stops compiling rather than passing arguments
		// to the wrong positions.
		return getOpenActivities(activityFinder::findActivitiesAssignedToUserForProcessDefinitions, userName, activityStates, processDefinitionIds, start, limit,
				sortBy, sortDirection);
	}
	
	@Override
	@Transactional
	public CountedResult<UserActivity> getNewActivitiesAssignedToUser(String userName, List<String> processDefinitionIds, Integer start,
			Integer limit, String sortBy, SortDirection sortDirection) {
		List<ActivityState> activityStates = Arrays.asList(ActivityState.RUNNING, ActivityState.NOT_STARTED);
		// This uses the same two states as the open query above. The only difference lies in the
		// finder method chosen, so whatever makes an activity new is decided inside that query.
		return getOpenActivities(activityFinder::findNewActivitiesAssignedToUserForProcessDefinitions, userName, activityStates, processDefinitionIds, start, limit,
				sortBy, sortDirection);
	}
	
	@Override
	@Transactional
	public CountedResult<UserActivity> getRunningActivitiesAssignedToUser(String userName, List<String> processDefinitionIds, Integer start,
			Integer limit, String sortBy, SortDirection sortDirection) {
		// This reuses the open-activities finder query with a narrower state list. For example, a
		// call with user "u", null ids, start 0 and limit 20 reaches
		// findActivitiesAssignedToUserForProcessDefinitions("u", [RUNNING], null, 0, 20, sortBy,
		// sortDirection).
		List<ActivityState> activityStates = Arrays.asList(ActivityState.RUNNING);
		return getOpenActivities(activityFinder::findActivitiesAssignedToUserForProcessDefinitions, userName, activityStates, processDefinitionIds, start, limit,
				sortBy, sortDirection);
	}
	
	@Override
	@Transactional
	public CountedResult<UserActivity> getWaitingToStartActivitiesAssignedToUser(String userName, List<String> processDefinitionIds, Integer start,
			Integer limit, String sortBy, SortDirection sortDirection) {
		// This is the same finder query as for running activities, but with only NOT_STARTED in
		// the list.
		List<ActivityState> activityStates = Arrays.asList(ActivityState.NOT_STARTED);
		return getOpenActivities(activityFinder::findActivitiesAssignedToUserForProcessDefinitions, userName, activityStates, processDefinitionIds, start, limit,
				sortBy, sortDirection);
	}

	@Override
	@Transactional
	public CountedResult<UserActivity> getActivitiesInSubstitutionAssignedToUser(String userName, List<String> processDefinitionIds, Integer start,
			Integer limit, String sortBy, SortDirection sortDirection) {
		List<ActivityState> activityStates = Arrays.asList(ActivityState.RUNNING, ActivityState.NOT_STARTED);
		// The substitution finder gets the same open states. The choice of finder alone separates
		// these activities from the user's own ones.
		return getOpenActivities(activityFinder::findActivitiesInSubstitutionForUserForProcessDefinitions, userName, activityStates, processDefinitionIds, start, limit,
				sortBy, sortDirection);
	}
	
	@Override
	@Transactional
	public CountedResult<UserActivity> getOpenActivitiesWithExceededDeadlineAssignedToUser(String userName, List<String> processDefinitionIds, Integer start,
			Integer limit, String sortBy, SortDirection sortDirection) {
		List<ActivityState> activityStates = Arrays.asList(ActivityState.RUNNING, ActivityState.NOT_STARTED);
		// This uses the open states plus a deadline-specific finder query. No date or time is
		// computed here, so the deadline comparison happens entirely in the finder.
		return getOpenActivities(activityFinder::findActivitiesWithExceededDeadlineAssignedToUserForProcessDefinitions, userName, activityStates,
				processDefinitionIds, start, limit, sortBy, sortDirection);
	}
	
	@Override
	@Transactional
	public CountedResult<FinishedUserActivity> getAllFinishedActivitiesForUser(String userName, List<String> processDefinitionIds, Integer start,
			Integer limit, String sortBy, SortDirection sortDirection) {
		// Null takes the place of a status type here. Which finished activities come back
		// therefore depends on how the finder treats a null status.
		return getFinishedActivities(activityFinder::findFinishedActivitiesForUserForProcessDefinitions, userName, null, processDefinitionIds, start, limit,
				sortBy, sortDirection);
	}
	
	@Override
	@Transactional
	public CountedResult<FinishedUserActivity> getFailedFinishedActivitiesForUser(String userName, List<String> processDefinitionIds, Integer start,
			Integer limit, String sortBy, SortDirection sortDirection) {
		// The failed, successful and processing variants share one finder query and differ only in
		// the ActivityStatusType constant passed in.
		return getFinishedActivities(activityFinder::findFinishedActivitiesForUserForProcessDefinitions, userName, ActivityStatusType.FAILED, processDefinitionIds, start, limit,
				sortBy, sortDirection);
	}
	
	@Override
	@Transactional
	public CountedResult<FinishedUserActivity> getSuccessfulFinishedActivitiesForUser(String userName, List<String> processDefinitionIds, Integer start,
			Integer limit, String sortBy, SortDirection sortDirection) {
		return getFinishedActivities(activityFinder::findFinishedActivitiesForUserForProcessDefinitions, userName, ActivityStatusType.SUCCESSFUL, processDefinitionIds, start, limit,
				sortBy, sortDirection);
	}
	
	@Override
	@Transactional
	public CountedResult<FinishedUserActivity> getProcessingFinishedActivitiesForUser(String userName, List<String> processDefinitionIds, Integer start,
			Integer limit, String sortBy, SortDirection sortDirection) {
		return getFinishedActivities(activityFinder::findFinishedActivitiesForUserForProcessDefinitions, userName, ActivityStatusType.PROCESSING, processDefinitionIds, start, limit,
				sortBy, sortDirection);
	}
	
	@Override
	@Transactional
	public List<String> getProcessDefIdsForOpenActivitiesAssignedToUser(String userName) {
		List<ActivityState> activityStates = Arrays.asList(ActivityState.RUNNING, ActivityState.NOT_STARTED);
		// The id lookups take no paging or sorting, only the user and the states. The running and
		// waiting variants below reuse this same finder query with a shorter state list.
		return getProcessDefinitionIds(activityFinder::findProcessDefIdsForOpenActivities, userName, activityStates);
	}
	
	@Override
	@Transactional
	public List<String> getProcessDefIdsForNewActivitiesAssignedToUser(String userName) {
		List<ActivityState> activityStates = Arrays.asList(ActivityState.RUNNING, ActivityState.NOT_STARTED);
		// This pairs the same states as the open lookup with a separate new-activities id query.
		return getProcessDefinitionIds(activityFinder::findProcessDefIdsForNewActivities, userName, activityStates);
	}
	
	@Override
	@Transactional
	public List<String> getProcessDefIdsForRunningActivitiesAssignedToUser(String userName) {
		List<ActivityState> activityStates = Arrays.asList(ActivityState.RUNNING);
		// RUNNING alone turns the open-activities id query into the running lookup. No separate
		// finder method exists for it.
		return getProcessDefinitionIds(activityFinder::findProcessDefIdsForOpenActivities, userName, activityStates);
	}
	
	@Override
	@Transactional
	public List<String> getProcessDefIdsForWaitingToStartActivitiesAssignedToUser(String userName) {
		List<ActivityState> activityStates = Arrays.asList(ActivityState.NOT_STARTED);
		return getProcessDefinitionIds(activityFinder::findProcessDefIdsForOpenActivities, userName, activityStates);
	}
	
	@Override
	@Transactional
	public List<String> getProcessDefIdsForActivitiesInSubstitutionAssignedToUser(String userName) {
		List<ActivityState> activityStates = Arrays.asList(ActivityState.RUNNING, ActivityState.NOT_STARTED);
		// The substitution id lookup gets both open states through its own finder query.
		return getProcessDefinitionIds(activityFinder::findProcessDefIdsForActivitiesInSubstitution, userName, activityStates);
	}
	
	@Override
	@Transactional
	public List<String> getProcessDefIdsForActivitiesWithExceededDeadlineAssignedToUser(String userName) {
		List<ActivityState> activityStates = Arrays.asList(ActivityState.RUNNING, ActivityState.NOT_STARTED);
		return getProcessDefinitionIds(activityFinder::findProcessDefIdsForActivitiesWithExceededDeadline, userName, activityStates);
	}
	
	@Override
	@Transactional
	public List<String> getProcessDefIdsForAllFinishedActivities(final String userName) {
		// As with the finished search, null is passed in place of a status type, and the finder's
		// handling of null decides the ids returned.
		return getProcessDefinitionIdsForFinishedActivities(activityFinder::findProcessDefIdsForFinishedActivities, userName, null);
	}
	
	@Override
	@Transactional
	public List<String> getProcessDefIdsForFailedFinishedActivities(final String userName) {
		return getProcessDefinitionIdsForFinishedActivities(activityFinder::findProcessDefIdsForFinishedActivities, userName, ActivityStatusType.FAILED);
	}
	
	@Override
	@Transactional
	public List<String> getProcessDefIdsForSuccessfulFinishedActivities(final String userName) {
		return getProcessDefinitionIdsForFinishedActivities(activityFinder::findProcessDefIdsForFinishedActivities, userName, ActivityStatusType.SUCCESSFUL);
	}
	
	@Override
	@Transactional
	public List<String> getProcessDefIdsForProcessingFinishedActivities(final String userName) {
		return getProcessDefinitionIdsForFinishedActivities(activityFinder::findProcessDefIdsForFinishedActivities, userName, ActivityStatusType.PROCESSING);
	}
	
	@Override
	@Transactional
	public long countOpenActivitiesAssignedToUser(String userName, List<String> processDefinitionIds) {
		List<ActivityState> activityStates = Arrays.asList(ActivityState.RUNNING, ActivityState.NOT_STARTED);
		// Each count method mirrors a search method: it uses the same states or status with the
		// matching count query. That keeps a page's reported total consistent with the rows
		// listed, as long as the paired finder queries agree.
		return countOpenActivities(activityFinder::countActivitiesAssignedToUserForProcessDefinitions, userName, activityStates, processDefinitionIds);
	}
	
	@Override
	@Transactional
	public long countNewActivitiesAssignedToUser(String userName, List<String> processDefinitionIds) {
		List<ActivityState> activityStates = Arrays.asList(ActivityState.RUNNING, ActivityState.NOT_STARTED);
		// The new-activities count has its own finder query, just as the new-activities search
		// does.
		return countOpenActivities(activityFinder::countNewActivitiesAssignedToUserForProcessDefinitions, userName, activityStates, processDefinitionIds);
	}
	
	@Override
	@Transactional
	public long countRunningActivitiesAssignedToUser(String userName, List<String> processDefinitionIds) {
		List<ActivityState> activityStates = Arrays.asList(ActivityState.RUNNING);
		return countOpenActivities(activityFinder::countActivitiesAssignedToUserForProcessDefinitions, userName, activityStates, processDefinitionIds);
	}
	
	@Override
	@Transactional
	public long countWaitingToStartActivitiesAssignedToUser(String userName, List<String> processDefinitionIds) {
		List<ActivityState> activityStates = Arrays.asList(ActivityState.NOT_STARTED);
		return countOpenActivities(activityFinder::countActivitiesAssignedToUserForProcessDefinitions, userName, activityStates, processDefinitionIds);
	}
	
	@Override
	@Transactional
	public long countActivitiesInSubstitutionAssignedToUser(String userName, List<String> processDefinitionIds) {
		List<ActivityState> activityStates = Arrays.asList(ActivityState.RUNNING, ActivityState.NOT_STARTED);
		// The substitution count uses the count query made for substitution, not the
		// assigned-to-user one.
		return countOpenActivities(activityFinder::countActivitiesInSubstitutionForUserForProcessDefinitions, userName, activityStates, processDefinitionIds);
	}
	
	@Override
	@Transactional
	public long countOpenActivitiesWithExceededDeadlineAssignedToUser(String userName, List<String> processDefinitionIds) {
		List<ActivityState> activityStates = Arrays.asList(ActivityState.RUNNING, ActivityState.NOT_STARTED);
		return countOpenActivities(activityFinder::countActivitiesWithExceededDeadlineAssignedToUserForProcessDefinitions, userName, activityStates,
				processDefinitionIds);
	}
	
	@Override
	@Transactional
	public long countAllFinishedActivitiesForUser(final String userName, List<String> processDefinitionIds) {
		// Null status here matches the null passed by the all-finished search and id lookup.
		return countFinishedActivities(activityFinder::countFinishedActivitiesForUserForProcessDefinitions, userName, null, processDefinitionIds);
	}
	
	@Override
	@Transactional
	public long countFailedFinishedActivitiesForUser(final String userName, List<String> processDefinitionIds) {
		return countFinishedActivities(activityFinder::countFinishedActivitiesForUserForProcessDefinitions, userName, ActivityStatusType.FAILED, processDefinitionIds);
	}
	
	@Override
	@Transactional
	public long countSuccessfulFinishedActivitiesForUser(final String userName, List<String> processDefinitionIds) {
		return countFinishedActivities(activityFinder::countFinishedActivitiesForUserForProcessDefinitions, userName, ActivityStatusType.SUCCESSFUL, processDefinitionIds);
	}
	
	@Override
	@Transactional
	public long countProcessingFinishedActivitiesForUser(final String userName, List<String> processDefinitionIds) {
		return countFinishedActivities(activityFinder::countFinishedActivitiesForUserForProcessDefinitions, userName, ActivityStatusType.PROCESSING, processDefinitionIds);
	}
	
	
	/**
	 * This only forwards the call to the given provider. The private helpers give each family of
	 * queries one typed call site, so a new query kind needs just a finder method and a one-line
	 * public method.
	 */
	private CountedResult<UserActivity> getOpenActivities(ActivitiesProvider provider, String userName, List<ActivityState> activityStates, List<String> processDefinitionIds, Integer start,
			Integer limit, String sortBy, SortDirection sortDirection) {
		return provider.findActivities(userName, activityStates, processDefinitionIds, start, limit, sortBy, sortDirection);
	}
	
	/**
	 * This forwards the finished-activity search, passing the status type through exactly as
	 * given, including null.
	 */
	private CountedResult<FinishedUserActivity> getFinishedActivities(FinishedActivitiesProvider provider, String userName, ActivityStatusType activityStatusType,
			List<String> processDefinitionIds, Integer start, Integer limit, String sortBy, SortDirection sortDirection) {
		return provider.findFinishedActivities(userName, activityStatusType, processDefinitionIds, start, limit, sortBy, sortDirection);
	}
	
	/**
	 * This forwards the user and states to the chosen id query.
	 */
	private List<String> getProcessDefinitionIds(ActivitiesProcessDefIdsProvider provider, String userName, List<ActivityState> activityStates) {
		return provider.findProcessDefIds(userName, activityStates);
	}
	
	/**
	 * This forwards the user and status type, possibly null, to the chosen finished-activity id
	 * query.
	 */
	private List<String> getProcessDefinitionIdsForFinishedActivities(FinishedActivitiesProcessDefIdsProvider provider, String userName,
			ActivityStatusType activityStatusType) {
		return provider.findProcessDefIds(userName, activityStatusType);
	}
	
	/**
	 * This returns the provider's count as it is, with no check or adjustment.
	 */
	private long countOpenActivities(ActivitiesCounter provider, String userName, List<ActivityState> activityStates, List<String> processDefinitionIds) {
		return provider.countActivities(userName, activityStates, processDefinitionIds);
	}
	
	/**
	 * Same as the open count, but the filter is a status type instead of a state list.
	 */
	private long countFinishedActivities(FinishedActivitiesCounter provider, String userName, ActivityStatusType activityStatus,
			List<String> processDefinitionIds) {
		return provider.countActivities(userName, activityStatus, processDefinitionIds);
	}
	
	/**
	 * This interface fixes the argument order for the open-activity searches. Any ActivityFinder
	 * method whose parameters match, taking a user name, state list, ids, start, limit, sort
	 * property and direction, can be passed as a method reference.
	 */
	@FunctionalInterface
	interface ActivitiesProvider {
		CountedResult<UserActivity> findActivities(String userName, List<ActivityState> activityStates, List<String> processDefinitionIds, Integer start,
				Integer limit, String sortBy, SortDirection sortDirection);
	}
	
	/**
	 * This is the shape for finished searches: a single status type takes the place of the state
	 * list.
	 */
	@FunctionalInterface
	interface FinishedActivitiesProvider {
		CountedResult<FinishedUserActivity> findFinishedActivities(String userName, ActivityStatusType activityStatusType, List<String> processDefinitionIds, Integer start,
				Integer limit, String sortBy, SortDirection sortDirection);
	}
	
	/**
	 * This is the shape for id lookups over open states, with no paging or process definition
	 * filter.
	 */
	@FunctionalInterface
	interface ActivitiesProcessDefIdsProvider {
		List<String> findProcessDefIds(String userName, List<ActivityState> activityStates);
	}
	
	/**
	 * This is the shape for id lookups over finished activities, keyed by status type.
	 */
	@FunctionalInterface
	interface FinishedActivitiesProcessDefIdsProvider {
		List<String> findProcessDefIds(String userName, ActivityStatusType activityStatusType);
	}
	
	/**
	 * This is the shape for the open-activity counts: the search arguments without paging or
	 * sorting.
	 */
	@FunctionalInterface
	interface ActivitiesCounter {
		long countActivities(String userName, List<ActivityState> activityStates, List<String> processDefinitionIds);
	}
	
	/**
	 * This is the shape for the finished-activity counts. It takes a status type instead of a
	 * state list.
	 */
	@FunctionalInterface
	interface FinishedActivitiesCounter {
		long countActivities(String userName, ActivityStatusType activityStatus, List<String> processDefinitionIds);
	}

}
