/*
 * Suspends an activity through the activity service. It uses the shared ViewResultChangeAction
 * flow for the right check, the audit entry and the redirect to the process history.
 */
package com.talrarex.struts.action;

import com.valdador.pwfl.audit.util.AuditTypes;
import com.valdador.pwfl.util.ServiceFactory;

/**
 * Zawieszenie zadania z wyników widoku (SuspendActivity.do?ProcessId=..&ActivityId=..), dla administratora.
 */
public class SuspendActivityAction extends ViewResultChangeAction {

	@Override
	protected String rightLevel(String processId) {
		// The level is the same for every process. perform runs only when the user holds a full
		// right at this level.
		return "System";
	}

	@Override
	protected AuditTypes auditType() {
		return AuditTypes.AUDIT_SUSPEND_ACTIVITY;
	}

	@Override
	protected void perform(String processId, String activityId) throws Exception {
		ServiceFactory.getActivityService().suspendActivity(activityId, processId);
	}
}
