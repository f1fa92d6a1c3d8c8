/*
 * Lets an administrator abort a single activity from view results, through the shared
 * ViewResultChangeAction flow, with its own right level, audit type and operation.
 */
package com.talrarex.struts.action;

import com.valdador.pwfl.audit.util.AuditTypes;
import com.valdador.pwfl.util.ServiceFactory;

/**
 * Anulowanie zadania z wyników widoku (AbortActivity.do?ProcessId=..&ActivityId=..), dla administratora.
 */
public class AbortActivityAction extends ViewResultChangeAction {

	@Override
	protected String rightLevel(String processId) {
		// The required right is the fixed "System" level, whatever process the activity belongs
		// to.
		return "System";
	}

	@Override
	protected AuditTypes auditType() {
		return AuditTypes.AUDIT_ABORT_ACTIVITY;
	}

	/**
	 * Aborts only the given activity of the process, not the whole process.
	 */
	@Override
	protected void perform(String processId, String activityId) throws Exception {
		ServiceFactory.getActivityService().abort(processId, activityId);
	}
}
