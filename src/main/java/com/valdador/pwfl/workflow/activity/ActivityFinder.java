/*
 * Declares the activity queries: lookups by object id, by property, by Hibernate DetachedCriteria
 * or by process and activity ids, with paged, counted and scrolled variants. It also declares
 * per-user lists, counts and process-definition id lists for open, new, substituted, overdue and
 * finished activities. No method takes an activity to store or change.
 */
package com.valdador.pwfl.workflow.activity;

import com.valdador.pwfl.search.CountedResult;
import com.valdador.pwfl.search.Pagination;
import com.valdador.pwfl.search.SortDirection;
import com.valdador.pwfl.search.Sorter;
import com.valdador.pwfl.support.EntityScroll;
import java.util.List;
import java.util.Optional;
import org.hibernate.criterion.DetachedCriteria;

public interface ActivityFinder {

	/**
	 * start and limit are boxed Integers, so callers may pass null.
	 */
	List<Activity> findByCriteria(DetachedCriteria dc, Integer start, Integer limit);

	List<Activity> findByCriteria(DetachedCriteria dc);

	/**
	 * The Long id has the type of ActivityEntity's objectid key.
	 */
	Activity get(Long id);

	Activity get(Long id, String... joins);

	List<Activity> getAll(String... joins);

	List<Activity> getAll(Integer start, Integer limit, String... joins);

	long count(DetachedCriteria dc);

	long countAll();

	EntityScroll<Activity> scrollByCriteria(DetachedCriteria dc);

	EntityScroll<Activity> scrollByCriteria(DetachedCriteria dc, Integer start, Integer limit);

	Activity findOneByProperty(String property, Object value, String... joins);

	List<Activity> findByProperty(String property, Object value, Integer start, Integer limit, String... joins);

	Activity findOne(DetachedCriteria dc);

	/**
	 * Two ways to ask for a counted page: a Sorter with start and limit, or one Pagination object.
	 */
	CountedResult<Activity> getCountedResult(DetachedCriteria dc, Sorter sorter, Integer start, Integer limit);

	CountedResult<Activity> getCountedResult(DetachedCriteria dc, Pagination pagination);

	/**
	 * Plain list form; the overload below returns a CountedResult page for the same user.
	 */
	List<Activity> findActivitiesAssignedToUser(String userName, String... joins);

	CountedResult<Activity> findActivitiesAssignedToUser(String userName, Integer start, Integer limit, String... joins);

	CountedResult<Activity> findMobileActivitiesForUser(String userName, Integer start, Integer limit);

	List<Activity> findActivitiesAssignedToUserFromProcess(String userName, String processId, String... joins);

	List<Activity> findActivitiesAssignedToUserFromSubprocessesByProcess(String userName, String processId, String... joins);

	/**
	 * Takes the same parameters as findActivity below, but returns a bare Activity where
	 * findActivity wraps the result in an Optional.
	 */
	Activity getActivity(String processId, String activityId, String... joins);

	Optional<Activity> findActivity(String processId, String activityId, String... joins);

	/**
	 * Paired with findOpenedActivities; both take only a process id and no joins.
	 */
	List<Activity> findClosedActivities(String processId);

	List<Activity> findOpenedActivities(String processId);

	List<Activity> findNextActivities(String processId, String activityId);

	List<Activity> findByProcessId(String processId, String... joins);

	List<Activity> findByProcessIds(List<String> processIds, String... joins);

	/**
	 * Three single-result lookups per process: any activity, an open one, or one of a given
	 * activity definition.
	 */
	Activity findLastActivity(String processId);

	Activity findLastOpenActivity(String processId);

	Activity findLastActivityOfType(String processId, String activityDefinitionId);

	CountedResult<Activity> findActivitiesExecutedByUser(String userName, Integer start, Integer limit, String... joins);

	List<Activity> findActivitiesExecutedByUserFromProcess(String userName, String processId, String... joins);

	Activity findPreviousActivity(String processId, String activityId);

	/**
	 * Filters by process definition, activity definition and a list of ActivityState values.
	 */
	List<Activity> findActivities(String processDefId, String activityDefId, List<ActivityState> states, String... joins);

	/**
	 * The four open-list queries share one shape: user, allowed states, process definition ids,
	 * start and limit, and a sort given as a property name plus a SortDirection. Each returns
	 * UserActivity rows in a CountedResult.
	 */
	CountedResult<UserActivity> findActivitiesAssignedToUserForProcessDefinitions( String userName, List<ActivityState> activityStates, List<String> processDefinitionIds, Integer start, Integer limit, String sortBy, SortDirection sortDirection);

	CountedResult<UserActivity> findNewActivitiesAssignedToUserForProcessDefinitions( String userName, List<ActivityState> activityStates, List<String> processDefinitionIds, Integer start, Integer limit, String sortBy, SortDirection sortDirection);

	CountedResult<UserActivity> findActivitiesInSubstitutionForUserForProcessDefinitions( String userName, List<ActivityState> activityStates, List<String> processDefinitionIds, Integer start, Integer limit, String sortBy, SortDirection sortDirection);

	CountedResult<UserActivity> findActivitiesWithExceededDeadlineAssignedToUserForProcessDefinitions( String userName, List<ActivityState> activityStates, List<String> processDefinitionIds, Integer start, Integer limit, String sortBy, SortDirection sortDirection);

	/**
	 * The finished list takes one ActivityStatusType instead of a state list and returns
	 * FinishedUserActivity rows.
	 */
	CountedResult<FinishedUserActivity> findFinishedActivitiesForUserForProcessDefinitions( String userName, ActivityStatusType activityStatus, List<String> processDefinitionIds, Integer start, Integer limit, String sortBy, SortDirection sortDirection);

	/**
	 * One process-definition id query per list above, taking the same user and state or status
	 * filter but no process ids or paging.
	 */
	List<String> findProcessDefIdsForOpenActivities(String userName, List<ActivityState> activityStates);

	List<String> findProcessDefIdsForNewActivities(String userName, List<ActivityState> activityStates);

	List<String> findProcessDefIdsForActivitiesInSubstitution(String userName, List<ActivityState> activityStates);

	List<String> findProcessDefIdsForActivitiesWithExceededDeadline(String userName, List<ActivityState> activityStates);

	List<String> findProcessDefIdsForFinishedActivities(String userName, ActivityStatusType activityStatus);

	/**
	 * One count per list above, with the same user, state or status and process-definition filters
	 * but no paging or sort.
	 */
	long countActivitiesAssignedToUserForProcessDefinitions(String userName, List<ActivityState> activityStates, List<String> processDefinitionIds);

	long countNewActivitiesAssignedToUserForProcessDefinitions(String userName, List<ActivityState> activityStates, List<String> processDefinitionIds);

	long countActivitiesInSubstitutionForUserForProcessDefinitions(String userName, List<ActivityState> activityStates, List<String> processDefinitionIds);

	long countActivitiesWithExceededDeadlineAssignedToUserForProcessDefinitions( String userName, List<ActivityState> activityStates, List<String> processDefinitionIds);

	long countFinishedActivitiesForUserForProcessDefinitions(String userName, ActivityStatusType activityStatus, List<String> processDefinitionIds);

	/**
	 * List form of findPreviousActivity, with the same parameters.
	 */
	List<Activity> findPreviousActivities(String processId, String activityId);
}

