package com.valdador.pwfl.workflow.activity.internal;

import com.valdador.pwfl.search.CountedResult;
import com.valdador.pwfl.search.SortDirection;
import com.valdador.pwfl.workflow.activity.FinishedUserActivity;
import com.valdador.pwfl.workflow.activity.UserActivity;

import java.util.List;

import org.springframework.transaction.annotation.Transactional;

/**
 * Read-only facade over activity searches grouped by user view: open, new, running, waiting to
 * start, in substitution, overdue, and finished (all, failed, successful, processing). Each view
 * comes in three forms that should stay in step: a paged list, the distinct process definition ids
 * it spans, and a count. Every method is transactional, so the list and its total in a
 * CountedResult are read in one transaction. A null processDefinitionIds means no filtering. The
 * same view with the same user and filter should give a count equal to the total of the matching
 * list, since both are handed the same states and filter.
 */
public interface AdvancedActivityService {

	/**
	 * Find open activities for specified user and their substitutes.
	 * <br> Open activities are in state: RUNNING, NOT_STARTED.
	 * 
	 * @param userName login identification of the user for which searching for activities
	 * @param processDefinitionIds process definition ids to filter activities (can be null, then no filtering will be performed)
	 * @param start zero-based offset of search results (can be null if pagination not used)
	 * @param limit maximum number of search results (can be null if pagination not used)
	 * @param sortBy name of property by which to sort results (can be null if sorting not required)
	 * @param sortDirection sort direction: ascending or descending (can be null if sorting not required)
	 * @return list of open activities
	 */
	@Transactional
	CountedResult<UserActivity> getOpenActivitiesAssignedToUser(String userName, List<String> processDefinitionIds, Integer start,
			Integer limit, String sortBy, SortDirection sortDirection);
	
	/**
	 * Find new activities for specified user and their substitutes.
	 * <br> New activities are in state: RUNNING, NOT_STARTED.
	 * 
	 * @param userName login identification of the user for which searching for activities
	 * @param processDefinitionIds process definition ids to filter activities (can be null, then no filtering will be performed)
	 * @param start zero-based offset of search results (can be null if pagination not used)
	 * @param limit maximum number of search results (can be null if pagination not used)
	 * @param sortBy name of property by which to sort results (can be null if sorting not required)
	 * @param sortDirection sort direction: ascending or descending (can be null if sorting not required)
	 * @return list of new activities
	 */
	@Transactional
	CountedResult<UserActivity> getNewActivitiesAssignedToUser(String userName, List<String> processDefinitionIds, Integer start,
			Integer limit, String sortBy, SortDirection sortDirection);
	
	/**
	 * Find running activities for specified user and their substitutes.
	 * <br> Running activities are in state: RUNNING.
	 * 
	 * @param userName login identification of the user for which searching for activities
	 * @param processDefinitionIds process definition ids to filter activities (can be null, then no filtering will be performed)
	 * @param start zero-based offset of search results (can be null if pagination not used)
	 * @param limit maximum number of search results (can be null if pagination not used)
	 * @param sortBy name of property by which to sort results (can be null if sorting not required)
	 * @param sortDirection sort direction: ascending or descending (can be null if sorting not required)
	 * @return list of running activities
	 */
	@Transactional
	CountedResult<UserActivity> getRunningActivitiesAssignedToUser(String userName, List<String> processDefinitionIds, Integer start,
			Integer limit, String sortBy, SortDirection sortDirection);
	
	/**
	 * Find waiting to start activities for specified user and their substitutes.
	 * <br> Waiting to start activities are in state: NOT_STARTED.
	 * 
	 * @param userName login identification of the user for which searching for activities
	 * @param processDefinitionIds process definition ids to filter activities (can be null, then no filtering will be performed)
	 * @param start zero-based offset of search results (can be null if pagination not used)
	 * @param limit maximum number of search results (can be null if pagination not used)
	 * @param sortBy name of property by which to sort results (can be null if sorting not required)
	 * @param sortDirection sort direction: ascending or descending (can be null if sorting not required)
	 * @return list of waiting to start activities
	 */
	@Transactional
	CountedResult<UserActivity> getWaitingToStartActivitiesAssignedToUser(String userName, List<String> processDefinitionIds, Integer start,
			Integer limit, String sortBy, SortDirection sortDirection);
	
	/**
	 * Find activities in substitution for specified user and their substitutes.
	 * Used by proxy (substitute) users.
	 * <br> Activities in substitution are in state: RUNNING, NOT_STARTED
	 * 
	 * @param userName login identification of the user for which searching for activities
	 * @param processDefinitionIds process definition ids to filter activities (can be null, then no filtering will be performed)
	 * @param start zero-based offset of search results (can be null if pagination not used)
	 * @param limit maximum number of search results (can be null if pagination not used)
	 * @param sortBy name of property by which to sort results (can be null if sorting not required)
	 * @param sortDirection sort direction: ascending or descending (can be null if sorting not required)
	 * @return list of activities in substitution
	 */
	@Transactional
	CountedResult<UserActivity> getActivitiesInSubstitutionAssignedToUser(String userName, List<String> processDefinitionIds, Integer start,
			Integer limit, String sortBy, SortDirection sortDirection);
	
	/**
	 * Find open activities with exceeded deadline for specified user.
	 * <br> Open activities are in state: RUNNING, NOT_STARTED.
	 * 
	 * @param userName login identification of the user for which searching for activities
	 * @param processDefinitionIds process definition ids to filter activities (can be null, then no filtering will be performed)
	 * @param start zero-based offset of search results (can be null if pagination not used)
	 * @param limit maximum number of search results (can be null if pagination not used)
	 * @param sortBy name of property by which to sort results (can be null if sorting not required)
	 * @param sortDirection sort direction: ascending or descending (can be null if sorting not required)
	 * @return list of open activities with exceeded deadline
	 */
	@Transactional
	CountedResult<UserActivity> getOpenActivitiesWithExceededDeadlineAssignedToUser(String userName, List<String> processDefinitionIds, Integer start,
			Integer limit, String sortBy, SortDirection sortDirection);
	
	/**
	 * Find all finished activities for specified user and their substitutes.
	 * <br> Finished activities are in state CLOSED_FAILED, CLOSED_SUCCESSFULLY.
	 * 
	 * @param userName login identification of the user for which searching for activities
	 * @param processDefinitionIds process definition ids to filter activities (can be null, then no filtering will be performed)
	 * @param start zero-based offset of search results (can be null if pagination not used)
	 * @param limit maximum number of search results (can be null if pagination not used)
	 * @param sortBy name of property by which to sort results (can be null if sorting not required)
	 * @param sortDirection sort direction: ascending or descending (can be null if sorting not required)
	 * @return list of finished activities assigned to user, regardless of their status
	 */
	@Transactional
	CountedResult<FinishedUserActivity> getAllFinishedActivitiesForUser(String userName, List<String> processDefinitionIds, Integer start,
			Integer limit, String sortBy, SortDirection sortDirection);
	
	/**
	 * Find failed finished activities for specified user and their substitutes.
	 * Only activities with failed status are included.
	 * <br> Finished activities are in state CLOSED_FAILED, CLOSED_SUCCESSFULLY.
	 * 
	 * @param userName login identification of the user for which searching for activities
	 * @param processDefinitionIds process definition ids to filter activities (can be null, then no filtering will be performed)
	 * @param start zero-based offset of search results (can be null if pagination not used)
	 * @param limit maximum number of search results (can be null if pagination not used)
	 * @param sortBy name of property by which to sort results (can be null if sorting not required)
	 * @param sortDirection sort direction: ascending or descending (can be null if sorting not required)
	 * @return list of failed finished activities assigned to user
	 */
	@Transactional
	CountedResult<FinishedUserActivity> getFailedFinishedActivitiesForUser(String userName, List<String> processDefinitionIds, Integer start,
			Integer limit, String sortBy, SortDirection sortDirection);
	
	/**
	 * Find successful finished activities for specified user and their substitutes.
	 * Only activities with successful status are included.
	 * <br> Finished activities are in state CLOSED_FAILED, CLOSED_SUCCESSFULLY.
	 * 
	 * @param userName login identification of the user for which searching for activities
	 * @param processDefinitionIds process definition ids to filter activities (can be null, then no filtering will be performed)
	 * @param start zero-based offset of search results (can be null if pagination not used)
	 * @param limit maximum number of search results (can be null if pagination not used)
	 * @param sortBy name of property by which to sort results (can be null if sorting not required)
	 * @param sortDirection sort direction: ascending or descending (can be null if sorting not required)
	 * @return list of successful finished activities assigned to user
	 */
	@Transactional
	CountedResult<FinishedUserActivity> getSuccessfulFinishedActivitiesForUser(String userName, List<String> processDefinitionIds, Integer start,
			Integer limit, String sortBy, SortDirection sortDirection);
	
	/**
	 * Find processing finished activities for specified user and their substitutes.
	 * Only activities with processing status are included.
	 * <br> Finished activities are in state CLOSED_FAILED, CLOSED_SUCCESSFULLY.
	 * 
	 * @param userName login identification of the user for which searching for activities
	 * @param processDefinitionIds process definition ids to filter activities (can be null, then no filtering will be performed)
	 * @param start zero-based offset of search results (can be null if pagination not used)
	 * @param limit maximum number of search results (can be null if pagination not used)
	 * @param sortBy name of property by which to sort results (can be null if sorting not required)
	 * @param sortDirection sort direction: ascending or descending (can be null if sorting not required)
	 * @return list of processing finished activities assigned to user
	 */
	@Transactional
	CountedResult<FinishedUserActivity> getProcessingFinishedActivitiesForUser(String userName, List<String> processDefinitionIds, Integer start,
			Integer limit, String sortBy, SortDirection sortDirection);
	
	/**
	 * Get process definitions ids of workflow processes being base for open activities assigned to user or to his substitutes.
	 * <br> Open activities are in state: RUNNING, NOT_STARTED.
	 *	
	 * @param userName login identification of the user for which searching for process definitions
	 * @return process definitions ids
	 */
	@Transactional
	List<String> getProcessDefIdsForOpenActivitiesAssignedToUser(String userName);
	
	/**
	 * Get process definitions ids of workflow processes being base for new activities assigned to user or to his substitutes.
	 * <br> New activities are in state: RUNNING, NOT_STARTED.
	 *	
	 * @param userName login identification of the user for which searching for process definitions
	 * @return process definitions ids
	 */
	@Transactional
	List<String> getProcessDefIdsForNewActivitiesAssignedToUser(String userName);
	
	/**
	 * Get process definitions ids of workflow processes being base for running activities assigned to user or to his substitutes.
	 * <br> Running activities are in state: RUNNING.
	 *	
	 * @param userName login identification of the user for which searching for process definitions
	 * @return process definitions ids
	 */
	@Transactional
	List<String> getProcessDefIdsForRunningActivitiesAssignedToUser(String userName);
	
	/**
	 * Get process definitions ids of workflow processes being base for waiting to start activities assigned to user or to his substitutes.
	 * <br> Waiting to start activities are in state: NOT_STARTED.
	 *	
	 * @param userName login identification of the user for which searching for process definitions
	 * @return process definitions ids
	 */
	@Transactional
	List<String> getProcessDefIdsForWaitingToStartActivitiesAssignedToUser(String userName);
	
	/**
	 * Get process definitions ids of workflow processes being base for activities being in substitution assigned for this user.
	 * <br> Activities in substitution are in state: RUNNING, NOT_STARTED.
	 *	
	 * @param userName login identification of the user for which searching for process definitions
	 * @return process definitions ids
	 */
	@Transactional
	List<String> getProcessDefIdsForActivitiesInSubstitutionAssignedToUser(String userName);
	
	/**
	 * Get process definitions ids of workflow processes being base for open activities with exceeded deadline assigned to user.
	 * <br> Open activities are in state: RUNNING, NOT_STARTED.
	 *	
	 * @param userName login identification of the user for which searching for process definitions
	 * @return process definitions ids
	 */
	@Transactional
	List<String> getProcessDefIdsForActivitiesWithExceededDeadlineAssignedToUser(String userName);
	
	/**
	 * Get process definitions ids of workflow processes being base for finished activities assigned to user or to his substitutes.
	 * <br> Finished activities are in state CLOSED_FAILED, CLOSED_SUCCESSFULLY.
	 * 
	 * @param userName login identification of the user for which searching for process definitions
	 * @return process definitions ids
	 */
	@Transactional
	List<String> getProcessDefIdsForAllFinishedActivities(final String userName);
	
	/**
	 * Get process definitions ids of workflow processes being base for failed finished activities assigned to user or to his substitutes.
	 * <br> Finished activities are in state CLOSED_FAILED, CLOSED_SUCCESSFULLY.
	 * 
	 * @param userName login identification of the user for which searching for process definitions
	 * @return process definitions ids
	 */
	@Transactional
	List<String> getProcessDefIdsForFailedFinishedActivities(final String userName);
	
	/**
	 * Get process definitions ids of workflow processes being base for successful finished activities assigned to user or to his substitutes.
	 * <br> Finished activities are in state CLOSED_FAILED, CLOSED_SUCCESSFULLY.
	 * 
	 * @param userName login identification of the user for which searching for process definitions
	 * @return process definitions ids
	 */
	@Transactional
	List<String> getProcessDefIdsForSuccessfulFinishedActivities(final String userName);
	
	/**
	 * Get process definitions ids of workflow processes being base for processing finished activities assigned to user or to his substitutes.
	 * <br> Finished activities are in state CLOSED_FAILED, CLOSED_SUCCESSFULLY.
	 * 
	 * @param userName login identification of the user for which searching for process definitions
	 * @return process definitions ids
	 */
	@Transactional
	List<String> getProcessDefIdsForProcessingFinishedActivities(final String userName);
	
	/**
	 * Counts open activities for specified user and his substitutes.
	 * <br> Open activities are in state: RUNNING, NOT_STARTED.
	 * 
	 * @param userName login identification of the user for which counting for activities
	 * @param processDefinitionIds process definition ids to filter activities (can be null, then no filtering will be performed)
	 * @return number of open activities
	 */
	@Transactional
	long countOpenActivitiesAssignedToUser(String userName, List<String> processDefinitionIds);
	
	/**
	 * Counts new activities for specified user and his substitutes.
	 * <br> New activities are in state: RUNNING, NOT_STARTED.
	 * 
	 * @param userName login identification of the user for which counting for activities
	 * @param processDefinitionIds process definition ids to filter activities (can be null, then no filtering will be performed)
	 * @return number of new activities
	 */
	@Transactional
	long countNewActivitiesAssignedToUser(String userName, List<String> processDefinitionIds);
	
	/**
	 * Counts running activities for specified user and his substitutes.
	 * <br> Running activities are in state: RUNNING.
	 * 
	 * @param userName login identification of the user for which counting for activities
	 * @param processDefinitionIds process definition ids to filter activities (can be null, then no filtering will be performed)
	 * @return number of running activities
	 */
	@Transactional
	long countRunningActivitiesAssignedToUser(String userName, List<String> processDefinitionIds);
	
	/**
	 * Counts waiting to start activities for specified user and his substitutes.
	 * <br> Waiting to start activities are in state: NOT_STARTED.
	 * 
	 * @param userName login identification of the user for which counting for activities
	 * @param processDefinitionIds process definition ids to filter activities (can be null, then no filtering will be performed)
	 * @return number of waiting to start activities
	 */
	@Transactional
	long countWaitingToStartActivitiesAssignedToUser(String userName, List<String> processDefinitionIds);
	
	/**
	 * Counts activities in substitution assigned to user.
	 * Used by proxy (substitute) users.
	 * <br> Activities in substitution are in state: RUNNING, NOT_STARTED.
	 * 
	 * @param userName login identification of the user for which counting for activities
	 * @param processDefinitionIds process definition ids to filter activities (can be null, then no filtering will be performed)
	 * @return number of activities in substitution
	 */
	@Transactional
	long countActivitiesInSubstitutionAssignedToUser(String userName, List<String> processDefinitionIds);
	
	/**
	 * Counts open activities with exceeded deadline for specified user.
	 * <br> Open activities are in state: RUNNING, NOT_STARTED.
	 * 
	 * @param userName login identification of the user for which counting for activities
	 * @param processDefinitionIds process definition ids to filter activities (can be null, then no filtering will be performed)
	 * @return number of open activities with exceeded deadline
	 */
	@Transactional
	long countOpenActivitiesWithExceededDeadlineAssignedToUser(String userName, List<String> processDefinitionIds);
	
	/**
	 * Counts all finished activities for specified user.
	 * <br> Finished activities are in state CLOSED_FAILED, CLOSED_SUCCESSFULLY.
	 * 
	 * @param userName login identification of the user for which counting for activities
	 * @param processDefinitionIds process definition ids to filter activities (can be null, then no filtering will be performed)
	 * @return number of finished activities assigned to user, regardless of their status
	 */
	@Transactional
	long countAllFinishedActivitiesForUser(final String userName, List<String> processDefinitionIds);
	
	/**
	 * Counts failed finished activities for specified user.
	 * <br> Finished activities are in state CLOSED_FAILED, CLOSED_SUCCESSFULLY.
	 * 
	 * @param userName login identification of the user for which counting for activities
	 * @param processDefinitionIds process definition ids to filter activities (can be null, then no filtering will be performed)
	 * @return number of failed finished activities assigned to user
	 */
	@Transactional
	long countFailedFinishedActivitiesForUser(final String userName, List<String> processDefinitionIds);
	
	/**
	 * Counts successful finished activities for specified user.
	 * <br> Finished activities are in state CLOSED_FAILED, CLOSED_SUCCESSFULLY.
	 * 
	 * @param userName login identification of the user for which counting for activities
	 * @param processDefinitionIds process definition ids to filter activities (can be null, then no filtering will be performed)
	 * @return number of successful finished activities assigned to user
	 */
	@Transactional
	long countSuccessfulFinishedActivitiesForUser(final String userName, List<String> processDefinitionIds);
	
	/**
	 * Counts processing finished activities for specified user.
	 * <br> Finished activities are in state CLOSED_FAILED, CLOSED_SUCCESSFULLY.
	 * 
	 * @param userName login identification of the user for which counting for activities
	 * @param processDefinitionIds process definition ids to filter activities (can be null, then no filtering will be performed)
	 * @return number of processing finished activities assigned to user
	 */
	@Transactional
	long countProcessingFinishedActivitiesForUser(final String userName, List<String> processDefinitionIds);

}
