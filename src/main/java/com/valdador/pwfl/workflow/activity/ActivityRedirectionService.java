/*
 * Declares reading and upkeep of activity redirections, found by user name, by group name, or by
 * user plus process and activity definition.
 */
package com.valdador.pwfl.workflow.activity;

import com.valdador.pwfl.administration.user.User;
import java.util.List;
import java.util.Set;

public interface ActivityRedirectionService {

	/**
	 * Resolves to the target users as a Set of User, not to redirection rows.
	 */
	Set<User> getRedirections(String userName, String processDefId, String activityDefId);

	List<ActivityRedirection> getRedirections(String userName);

	void deleteActivityRedirection(ActivityRedirection ar);

	Long createActivityRedirection(ActivityRedirection ar);

	void updateActivityRedirection(ActivityRedirection ar);

	void deleteRedirectionsForUser(String userName);

	List<ActivityRedirection> getRedirectionsTo(String userName);

	List<ActivityRedirection> getUserRedirectionsToActivity(String userName, String processDefId, String activityDefId);

	List<ActivityRedirection> getRedirectionsToGroup(String groupName);
}
