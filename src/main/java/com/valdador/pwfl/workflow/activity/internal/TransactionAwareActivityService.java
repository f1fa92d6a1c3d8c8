/*
 * Exposes ActivityService as a Spring bean that forwards every operation unchanged to the instance
 * returned by the inherited delegate() method. Two ActivityService implementations, chosen by the
 * bean names activityService and sharkActivityService, are injected with a SharkTransactionManager
 * and handed to the base class in afterPropertiesSet, once Spring has finished injection. No
 * method here catches, wraps or converts results or exceptions, so callers see exactly what the
 * delegate returns or throws. The only call that alters its arguments is the one-argument
 * getActivityDelegations.
 */
package com.valdador.pwfl.workflow.activity.internal;

import com.valdador.plugin.framework.service.Provides;
import com.valdador.pwfl.search.CountedResult;
import com.valdador.pwfl.search.SortDirection;
import com.valdador.pwfl.transaction.SharkTransactionManager;
import com.valdador.pwfl.transaction.support.TransactionDelegateService;
import com.valdador.pwfl.workflow.activity.Activity;
import com.valdador.pwfl.workflow.activity.ActivityService;
import com.valdador.pwfl.workflow.activity.ActivityState;
import com.valdador.pwfl.workflow.activity.DelegatedActivity;
import com.valdador.pwfl.workflow.activity.FinishedUserActivity;
import com.valdador.pwfl.workflow.activity.UserActivity;
import com.valdador.pwfl.workflow.activity.exception.ActivityAlreadyCompletedException;
import com.valdador.pwfl.workflow.activity.exception.ActivityIsNotSuspendedException;
import com.valdador.pwfl.workflow.activity.exception.ActivityIsSuspendedException;
import com.valdador.pwfl.workflow.activity.exception.UserIsNotAssignedToActivityException;
import com.valdador.pwfl.workflow.activity.util.AcceptationDefinition;

import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
@Provides(ActivityService.class)
public class TransactionAwareActivityService extends TransactionDelegateService<ActivityService> implements ActivityService, InitializingBean {
	
	/**
	 * Bean named activityService, passed first to setProperties; the base class sees only argument
	 * positions, so swapping the fields in that call changes which implementation plays which
	 * role.
	 */
	@Autowired
	@Qualifier("activityService")
	private ActivityService hibernate;
	
	/**
	 * Bean named sharkActivityService, passed second to setProperties.
	 */
	@Autowired
	@Qualifier("sharkActivityService")
	private ActivityService shark;
	
	/**
	 * Injected by type with no qualifier, so exactly one SharkTransactionManager bean must be
	 * available; it is passed third to setProperties.
	 */
	@Autowired
	private SharkTransactionManager transactionManager;

	
	
	/**
	 * Spring calls this after all three fields are injected, which is why the handoff happens here
	 * and not in a constructor, where they would still be null. A forwarding method called before
	 * this point reaches delegate() before the base class has received its implementations.
	 */
	@Override
	public void afterPropertiesSet() throws Exception {
		this.setProperties(hibernate, shark, transactionManager);		
	}
	
	
	/* Activities */

	@Override
	public void openActivity(String userName, String userPassword, String processId, String activityId) throws UserIsNotAssignedToActivityException, ActivityAlreadyCompletedException, ActivityIsSuspendedException {
		// Declares the same three checked exceptions as the three-argument form; this class adds
		// no checks of its own, so any use of the password is left to the delegate.
		delegate().openActivity(userName, userPassword, processId, activityId);
	}
	
	/**
	 * Unlike the other two overloads this one declares plain Exception, so callers must handle any
	 * checked exception the delegate throws.
	 */
	@Override
	public void openActivity(String domain, String userName, String userPassword, String processId, String activityId) throws Exception {
		delegate().openActivity(domain, userName, userPassword, processId, activityId);
	}
	
	@Override
	public void openActivity(String userName, String processId, String activityId) throws UserIsNotAssignedToActivityException, ActivityAlreadyCompletedException, ActivityIsSuspendedException {
		// The form without a password; at this layer the caller is identified by userName alone.
		delegate().openActivity(userName, processId, activityId);
	}

	@Override
	public void setActivityContext(String processId, String activityId, Map<String, Object> activityContext) {
		// The map is handed over as is; this class neither copies nor validates it.
		delegate().setActivityContext(processId, activityId, activityContext);
	}

	@Override
	public Map<String, Object> getActivityContext(String processId, String activityId) {
		return delegate().getActivityContext(processId, activityId);
	}

	@Override
	public Activity getActivity(String processId, String activityId, String... joins) {
		// The joins varargs reaches the delegate as the same array; a call with no joins passes an
		// empty array, not null.
		return delegate().getActivity(processId, activityId, joins);
	}

	@Override
	public DelegatedActivity getActivityDelegation(String activityId, String userName) {
		// Keyed by activityId and userName only, with no processId, unlike most lookups in this
		// class.
		return delegate().getActivityDelegation(activityId, userName);
	}
	
	@Override
	public List<DelegatedActivity> getActivityDelegations(String activityId, String userName) {
		return delegate().getActivityDelegations(activityId, userName);
	}

	@Override
	public List<DelegatedActivity> getActivityDelegations(String activityId) {
		// Not a pure forward: it calls the delegate's two-argument form with an empty user name,
		// so the delegate's own one-argument overload is never reached through this class, and any
		// change to how a missing user is represented has to be made here.
		return delegate().getActivityDelegations(activityId, "");
	}	

	@Override
	public void addActivityDelegation(DelegatedActivity da) {
		delegate().addActivityDelegation(da);
	}

	@Override
	public void deleteActivityDelegation(DelegatedActivity da) {
		delegate().deleteActivityDelegation(da);
		
	}

	@Override
	public void acceptActivity(AcceptationDefinition definition) {
		delegate().acceptActivity(definition);
	}

	@Override
	public List<String> getAssignments(String processId, String activityId) {
		return delegate().getAssignments(processId, activityId);
	}

	@Override
	public String getActivityName(String processDefId, String activityDefId) {
		return delegate().getActivityName(processDefId, activityDefId);
	}
	

	@Override
	public void changeState(String processId, String activityId, ActivityState state) {
		delegate().changeState(processId, activityId, state);		
	}

	/**
	 * changeState returns nothing, whereas this form hands back the delegate's boolean unchanged.
	 */
	@Override
	public boolean changeStateIfPossible(String processId, String activityId, ActivityState state) {
		return delegate().changeStateIfPossible(processId, activityId, state);	
	}
	
	@Override
	public void abort(String processId, String activityId) {
		delegate().abort(processId, activityId);
	}
	
	@Override
	public void deleteActivities(List<Activity> activities) {
		delegate().deleteActivities(activities);
	}
	
	/**
	 * Parameter order here and in the resume methods is activityId before processId, the reverse
	 * of changeState and abort; values are forwarded in the same order, so swapped arguments are
	 * not caught at this layer.
	 */
	@Override
	public void suspendActivity(String activityId, String processId) throws ActivityAlreadyCompletedException {
		delegate().suspendActivity(activityId, processId);	
	}
	
	/**
	 * The group flag is passed straight through; the two-argument form calls the delegate's
	 * two-argument form instead of supplying a default here.
	 */
	@Override
	public void suspendActivity(String activityId, String processId, boolean group) throws ActivityAlreadyCompletedException {
		delegate().suspendActivity(activityId, processId, group);	
	}
		
	@Override
	public void resumeActivity(String activityId, String processId) throws ActivityIsNotSuspendedException {
		delegate().resumeActivity(activityId, processId);	
	}
	
	@Override
	public void resumeActivity(String activityId, String processId, boolean group) throws ActivityIsNotSuspendedException {
		delegate().resumeActivity(activityId, processId, group);	
	}
	

	@Override
	public List<Activity> getOpenActivitiesForProcess(String processId) {
		return delegate().getOpenActivitiesForProcess(processId);
	}
	
	/**
	 * start and limit are boxed Integers, so a null reaches the delegate without being unboxed
	 * here; the six paged queries for assigned activities share this signature and differ only in
	 * which delegate method they call.
	 */
	@Override
	public CountedResult<UserActivity> getOpenActivitiesAssignedToUser(String userName, List<String> processDefinitionIds, Integer start, Integer limit,  String sortBy, SortDirection sortDirection) {
		return delegate().getOpenActivitiesAssignedToUser(userName, processDefinitionIds, start, limit, sortBy, sortDirection);
	}
	
	@Override
	public CountedResult<UserActivity> getNewActivitiesAssignedToUser(String userName, List<String> processDefinitionIds, Integer start, Integer limit,  String sortBy, SortDirection sortDirection) {
		return delegate().getNewActivitiesAssignedToUser(userName, processDefinitionIds, start, limit, sortBy, sortDirection);
	}
	
	@Override
	public CountedResult<UserActivity> getRunningActivitiesAssignedToUser(String userName, List<String> processDefinitionIds, Integer start, Integer limit,  String sortBy, SortDirection sortDirection) {
		return delegate().getRunningActivitiesAssignedToUser(userName, processDefinitionIds, start, limit, sortBy, sortDirection);
	}
	
	@Override
	public CountedResult<UserActivity> getWaitingToStartActivitiesAssignedToUser(String userName, List<String> processDefinitionIds, Integer start, Integer limit,  String sortBy, SortDirection sortDirection) {
		return delegate().getWaitingToStartActivitiesAssignedToUser(userName, processDefinitionIds, start, limit, sortBy, sortDirection);
	}
	
	@Override
	public CountedResult<UserActivity> getActivitiesInSubstitutionAssignedToUser(String userName, List<String> processDefinitionIds, Integer start, Integer limit,  String sortBy, SortDirection sortDirection) {
		return delegate().getActivitiesInSubstitutionAssignedToUser(userName, processDefinitionIds, start, limit, sortBy, sortDirection);
	}
	
	@Override
	public CountedResult<UserActivity> getOpenActivitiesWithExceededDeadlineAssignedToUser(String userName, List<String> processDefinitionIds, Integer start, Integer limit,  String sortBy, SortDirection sortDirection) {
		return delegate().getOpenActivitiesWithExceededDeadlineAssignedToUser(userName, processDefinitionIds, start, limit, sortBy, sortDirection);
	}
	

	/**
	 * The four finished-activity queries return FinishedUserActivity instead of UserActivity but
	 * take the same paging and sorting arguments.
	 */
	@Override
	public CountedResult<FinishedUserActivity> getAllFinishedActivitiesForUser(String userName, List<String> processDefinitionIds, Integer start, Integer limit,  String sortBy, SortDirection sortDirection) {
		return delegate().getAllFinishedActivitiesForUser(userName, processDefinitionIds, start, limit, sortBy, sortDirection);
	}
	
	@Override
	public CountedResult<FinishedUserActivity> getFailedFinishedActivitiesForUser(String userName, List<String> processDefinitionIds, Integer start, Integer limit,  String sortBy, SortDirection sortDirection) {
		return delegate().getFailedFinishedActivitiesForUser(userName, processDefinitionIds, start, limit , sortBy, sortDirection);
	}
	
	@Override
	public CountedResult<FinishedUserActivity> getSuccessfulFinishedActivitiesForUser(String userName, List<String> processDefinitionIds, Integer start, Integer limit,  String sortBy, SortDirection sortDirection) {
		return delegate().getSuccessfulFinishedActivitiesForUser(userName, processDefinitionIds, start, limit, sortBy, sortDirection);
	}
	
	@Override
	public CountedResult<FinishedUserActivity> getProcessingFinishedActivitiesForUser(String userName, List<String> processDefinitionIds, Integer start, Integer limit,  String sortBy, SortDirection sortDirection) {
		return delegate().getProcessingFinishedActivitiesForUser(userName, processDefinitionIds, start, limit, sortBy, sortDirection);
	}
	
	
	/**
	 * The ten process-definition-id lookups take only the user name, one for each category used by
	 * the paged and count methods.
	 */
	@Override
	public List<String> getProcessDefIdsForOpenActivitiesAssignedToUser(String userName) {
		return delegate().getProcessDefIdsForOpenActivitiesAssignedToUser(userName);
	}
	
	@Override
	public List<String> getProcessDefIdsForNewActivitiesAssignedToUser(String userName) {
		return delegate().getProcessDefIdsForNewActivitiesAssignedToUser(userName);
	}
	
	@Override
	public List<String> getProcessDefIdsForRunningActivitiesAssignedToUser(String userName) {
		return delegate().getProcessDefIdsForRunningActivitiesAssignedToUser(userName);
	}
	
	@Override
	public List<String> getProcessDefIdsForWaitingToStartActivitiesAssignedToUser(String userName) {
		return delegate().getProcessDefIdsForWaitingToStartActivitiesAssignedToUser(userName);
	}
	
	@Override
	public List<String> getProcessDefIdsForActivitiesInSubstitutionAssignedToUser(String userName) {
		return delegate().getProcessDefIdsForActivitiesInSubstitutionAssignedToUser(userName);
	}
	
	@Override
	public List<String> getProcessDefIdsForActivitiesWithExceededDeadlineAssignedToUser(String userName) {
		return delegate().getProcessDefIdsForActivitiesWithExceededDeadlineAssignedToUser(userName);
	}
	
	@Override
	public List<String> getProcessDefIdsForAllFinishedActivities(String userName) {
		return delegate().getProcessDefIdsForAllFinishedActivities(userName);
	}
	
	@Override
	public List<String> getProcessDefIdsForFailedFinishedActivities(String userName) {
		return delegate().getProcessDefIdsForFailedFinishedActivities(userName);
	}
	
	@Override
	public List<String> getProcessDefIdsForSuccessfulFinishedActivities(String userName) {
		return delegate().getProcessDefIdsForSuccessfulFinishedActivities(userName);
	}
	
	@Override
	public List<String> getProcessDefIdsForProcessingFinishedActivities(String userName) {
		return delegate().getProcessDefIdsForProcessingFinishedActivities(userName);
	}
	
	
	/**
	 * Counts come back as primitive long, so unlike the paged results no null can come from this
	 * layer; processDefinitionIds is passed exactly as given.
	 */
	@Override
	public long countOpenActivitiesAssignedToUser(String userName, List<String> processDefinitionIds) {
		return delegate().countOpenActivitiesAssignedToUser(userName, processDefinitionIds);
	}
	
	@Override
	public long countNewActivitiesAssignedToUser(String userName, List<String> processDefinitionIds) {
		return delegate().countNewActivitiesAssignedToUser(userName, processDefinitionIds);
	}
	
	@Override
	public long countRunningActivitiesAssignedToUser(String userName, List<String> processDefinitionIds) {
		return delegate().countRunningActivitiesAssignedToUser(userName, processDefinitionIds);
	}
	
	@Override
	public long countWaitingToStartActivitiesAssignedToUser(String userName, List<String> processDefinitionIds) {
		return delegate().countWaitingToStartActivitiesAssignedToUser(userName, processDefinitionIds);
	}
	
	@Override
	public long countActivitiesInSubstitutionAssignedToUser(String userName, List<String> processDefinitionIds) {
		return delegate().countActivitiesInSubstitutionAssignedToUser(userName, processDefinitionIds);
	}
	
	@Override
	public long countOpenActivitiesWithExceededDeadlineAssignedToUser(String userName, List<String> processDefinitionIds) {
		return delegate().countOpenActivitiesWithExceededDeadlineAssignedToUser(userName, processDefinitionIds);
	}
	
	@Override
	public long countAllFinishedActivitiesForUser(String userName, List<String> processDefinitionIds) {
		return delegate().countAllFinishedActivitiesForUser(userName, processDefinitionIds);
	}
	
	@Override
	public long countFailedFinishedActivitiesForUser(String userName, List<String> processDefinitionIds) {
		return delegate().countFailedFinishedActivitiesForUser(userName, processDefinitionIds);
	}
	
	@Override
	public long countSuccessfulFinishedActivitiesForUser(String userName, List<String> processDefinitionIds) {
		return delegate().countSuccessfulFinishedActivitiesForUser(userName, processDefinitionIds);
	}
	
	@Override
	public long countProcessingFinishedActivitiesForUser(String userName, List<String> processDefinitionIds) {
		return delegate().countProcessingFinishedActivitiesForUser(userName, processDefinitionIds);
	}
	

}
