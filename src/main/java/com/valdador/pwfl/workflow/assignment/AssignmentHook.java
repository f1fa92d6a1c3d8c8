/*
 * Called after an activity transfer with the users to notify.
 */
package com.valdador.pwfl.workflow.assignment;

import java.util.Set;

public interface AssignmentHook {

	void assignmentTransferred(String processId, String activityDefId, Set<String> recipients);
}
