/*
 * Declares the activity operations the application calls. These cover opening an activity for a
 * user, reading and writing its context map, delegations, acceptance, state changes, abort,
 * suspend and resume, and deletion. It also declares the user's open and finished activity lists
 * with their counts and process-definition id lists. Unlike ActivityFinder, the list methods take
 * no state filters; the method name picks the list.
 */
package com.valdador.pwfl.workflow.activity;

import com.valdador.pwfl.search.CountedResult;
import com.valdador.pwfl.search.SortDirection;
import com.valdador.pwfl.workflow.activity.exception.ActivityAlreadyCompletedException;
import com.valdador.pwfl.workflow.activity.exception.ActivityIsNotSuspendedException;
import com.valdador.pwfl.workflow.activity.exception.ActivityIsSuspendedException;
import com.valdador.pwfl.workflow.activity.exception.UserIsNotAssignedToActivityException;
import com.valdador.pwfl.workflow.activity.util.AcceptationDefinition;
import java.util.List;
import java.util.Map;

public interface ActivityService {

	Activity getActivity(String processId, String activityId, String... joins);

	/**
	 * Assignments come back as plain strings, not user objects.
	 */
	List<String> getAssignments(String processId, String activityId);

	/**
	 * The checked exceptions report a user who is not assigned, an activity already completed, or
	 * a suspended activity; the domain overload below declares plain Exception instead.
	 */
	void openActivity(String userName, String userPassword, String processId, String activityId) throws UserIsNotAssignedToActivityException, ActivityAlreadyCompletedException, ActivityIsSuspendedException;

	void openActivity(String domain, String userName, String userPassword, String processId, String activityId) throws Exception;

	/**
	 * Same checks, without a password argument.
	 */
	void openActivity(String userName, String processId, String activityId) throws UserIsNotAssignedToActivityException, ActivityAlreadyCompletedException, ActivityIsSuspendedException;

	/**
	 * The context is a map of names to objects, set and read per process and activity id pair.
	 */
	void setActivityContext(String processId, String activityId, Map<String, Object> activityContext);

	Map<String, Object> getActivityContext(String processId, String activityId);

	/**
	 * Returns the single delegation for one user; the overloads below return a list for that user
	 * or all delegations of the activity.
	 */
	DelegatedActivity getActivityDelegation(String activityId, String userName);

	List<DelegatedActivity> getActivityDelegations(String activityId, String userName);

	List<DelegatedActivity> getActivityDelegations(String activityId);

	void addActivityDelegation(DelegatedActivity da);

	void deleteActivityDelegation(DelegatedActivity da);

	/**
	 * Acceptance takes all its input in one AcceptationDefinition object.
	 */
	void acceptActivity(AcceptationDefinition definition);

	String getActivityName(String processDefId, String activityDefId);

	void changeState(String processId, String activityId, ActivityState state);

	/**
	 * changeStateIfPossible returns a boolean, so a caller can test the outcome, while changeState
	 * returns nothing.
	 */
	boolean changeStateIfPossible(String processId, String activityId, ActivityState state);

	void abort(String processId, String activityId);

	void deleteActivities(List<Activity> activities);

	/**
	 * The arguments come activity id first and process id second, the reverse of getActivity and
	 * changeState. Swapping them still compiles, since both are Strings.
	 */
	void suspendActivity(String activityId, String processId) throws ActivityAlreadyCompletedException;

	void suspendActivity(String activityId, String processId, boolean group) throws ActivityAlreadyCompletedException;

	/**
	 * Resume declares ActivityIsNotSuspendedException where suspend declares
	 * ActivityAlreadyCompletedException; both overloads of each take the ids in the same order.
	 */
	void resumeActivity(String activityId, String processId) throws ActivityIsNotSuspendedException;

	void resumeActivity(String activityId, String processId, boolean group) throws ActivityIsNotSuspendedException;

	List<Activity> getOpenActivitiesForProcess(String processId);

	/**
	 * Six open lists match by name the six OpenUserActivityState values: open, new, running,
	 * waiting to start, in substitution and exceeded deadline. Each returns a UserActivity page
	 * with a sort property name and direction.
	 */
	CountedResult<UserActivity> getOpenActivitiesAssignedToUser(String userName, List<String> processDefinitionIds, Integer start, Integer limit, String sortBy, SortDirection sortDirection);

	CountedResult<UserActivity> getNewActivitiesAssignedToUser(String userName, List<String> processDefinitionIds, Integer start, Integer limit, String sortBy, SortDirection sortDirection);

	CountedResult<UserActivity> getRunningActivitiesAssignedToUser(String userName, List<String> processDefinitionIds, Integer start, Integer limit, String sortBy, SortDirection sortDirection);

	CountedResult<UserActivity> getWaitingToStartActivitiesAssignedToUser(String userName, List<String> processDefinitionIds, Integer start, Integer limit, String sortBy, SortDirection sortDirection);

	CountedResult<UserActivity> getActivitiesInSubstitutionAssignedToUser(String userName, List<String> processDefinitionIds, Integer start, Integer limit, String sortBy, SortDirection sortDirection);

	CountedResult<UserActivity> getOpenActivitiesWithExceededDeadlineAssignedToUser(String userName, List<String> processDefinitionIds, Integer start, Integer limit, String sortBy, SortDirection sortDirection);

	/**
	 * Four finished lists match by name the FinishedUserActivityState values and return
	 * FinishedUserActivity pages.
	 */
	CountedResult<FinishedUserActivity> getAllFinishedActivitiesForUser(String userName, List<String> processDefinitionIds, Integer start, Integer limit, String sortBy, SortDirection sortDirection);

	CountedResult<FinishedUserActivity> getFailedFinishedActivitiesForUser(String userName, List<String> processDefinitionIds, Integer start, Integer limit, String sortBy, SortDirection sortDirection);

	CountedResult<FinishedUserActivity> getSuccessfulFinishedActivitiesForUser(String userName, List<String> processDefinitionIds, Integer start, Integer limit, String sortBy, SortDirection sortDirection);

	CountedResult<FinishedUserActivity> getProcessingFinishedActivitiesForUser(String userName, List<String> processDefinitionIds, Integer start, Integer limit, String sortBy, SortDirection sortDirection);

	/**
	 * Process-definition id lists, one per list above, taking only the user name.
	 */
	List<String> getProcessDefIdsForOpenActivitiesAssignedToUser(String userName);

	List<String> getProcessDefIdsForNewActivitiesAssignedToUser(String userName);

	List<String> getProcessDefIdsForRunningActivitiesAssignedToUser(String userName);

	List<String> getProcessDefIdsForWaitingToStartActivitiesAssignedToUser(String userName);

	List<String> getProcessDefIdsForActivitiesInSubstitutionAssignedToUser(String userName);

	List<String> getProcessDefIdsForActivitiesWithExceededDeadlineAssignedToUser(String userName);

	List<String> getProcessDefIdsForAllFinishedActivities(String userName);

	List<String> getProcessDefIdsForFailedFinishedActivities(String userName);

	List<String> getProcessDefIdsForSuccessfulFinishedActivities(String userName);

	List<String> getProcessDefIdsForProcessingFinishedActivities(String userName);

	/**
	 * Counts, one per list above, filtered by user and process-definition ids, with no paging or
	 * sort.
	 */
	long countOpenActivitiesAssignedToUser(String userName, List<String> processDefinitionIds);

	long countNewActivitiesAssignedToUser(String userName, List<String> processDefinitionIds);

	long countRunningActivitiesAssignedToUser(String userName, List<String> processDefinitionIds);

	long countWaitingToStartActivitiesAssignedToUser(String userName, List<String> processDefinitionIds);

	long countActivitiesInSubstitutionAssignedToUser(String userName, List<String> processDefinitionIds);

	long countOpenActivitiesWithExceededDeadlineAssignedToUser(String userName, List<String> processDefinitionIds);

	long countAllFinishedActivitiesForUser(String userName, List<String> processDefinitionIds);

	long countFailedFinishedActivitiesForUser(String userName, List<String> processDefinitionIds);

	long countSuccessfulFinishedActivitiesForUser(String userName, List<String> processDefinitionIds);

	long countProcessingFinishedActivitiesForUser(String userName, List<String> processDefinitionIds);
}
