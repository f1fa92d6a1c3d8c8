/*
 * Operations for reading, adding and deleting a user's activity delegations. Lookups go by user
 * name alone or together with an activity id, and return either a single delegation or a list of
 * them.
 */
package com.valdador.pwfl.workflow.activity.internal;

import com.valdador.pwfl.workflow.activity.DelegatedActivity;

import java.util.List;

public interface DelegatedActivityService {
	
	DelegatedActivity getActivityDelegation(String userName, String activityId);
	
	List<DelegatedActivity> getActivityDelegations(String userName, String activityId);
	
	List<DelegatedActivity> getActivityDelegations(String userName);
	
	void addActivityDelegation(DelegatedActivity delegatedActivity);
	
	void deleteActivityDelegation(DelegatedActivity delegatedActivity);
	
}
