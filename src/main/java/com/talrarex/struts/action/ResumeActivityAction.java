/*
 * Resumes a suspended activity through the activity service. It plugs into the
 * ViewResultChangeAction flow, which checks the user's right, writes the audit entry and redirects
 * to the process history.
 */
package com.talrarex.struts.action;

import com.valdador.pwfl.audit.util.AuditTypes;
import com.valdador.pwfl.util.ServiceFactory;

/**
 * Przywrócenie zawieszonego zadania z wyników widoku (ResumeActivity.do?ProcessId=..&ActivityId=..), dla administratora.
 */
public class ResumeActivityAction extends ViewResultChangeAction {

	@Override
	protected String rightLevel(String processId) {
		// The level is the same for every process. The base class runs perform only when the user
		// holds a full right at this level.
		return "System";
	}

	@Override
	protected AuditTypes auditType() {
		return AuditTypes.AUDIT_RESUME_ACTIVITY;
	}

	@Override
	protected void perform(String processId, String activityId) throws Exception {
		// The service takes the activity id first and the process id second.
		ServiceFactory.getActivityService().resumeActivity(activityId, processId);
	}
}
