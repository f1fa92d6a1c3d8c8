/*
 * Declares three overloads that transfer one activity of a process: by a map of name sets, from
 * one old user, or to new users only.
 */
package com.valdador.pwfl.workflow.activity.transfer;

import java.util.Map;
import java.util.Set;

public interface TransferActivityService {

	void transfer(String processId, String activityId, Map<String, Set<String>> transfers, boolean replaceVariables);

	void transfer(String processId, String activityId, String oldUserName, Set<String> newUsersNames, boolean replaceVariables);

	void transfer(String processId, String activityId, Set<String> newUsersNames, boolean replaceVariables);
}
