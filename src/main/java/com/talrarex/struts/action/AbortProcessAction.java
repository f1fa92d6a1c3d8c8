/*
 * Lets a user abort a whole process from view results, in the ViewResultChangeAction flow. The
 * required right is tied to the process's type.
 */
package com.talrarex.struts.action;

import com.talrarex.database.authorization.RightTreeBuilder;
import com.talrarex.util.SharkFunctions;
import com.valdador.pwfl.audit.util.AuditTypes;
import com.valdador.pwfl.util.ServiceFactory;

/**
 * Anulowanie procesu z wyników widoku (AbortProcess.do?ProcessId=..), z prawem usuwania procesów danego typu.
 */
public class AbortProcessAction extends ViewResultChangeAction {

	@Override
	protected String rightLevel(String processId) {
		// The right path ends with the definition id looked up from the process id, so a right
		// granted for one process type does not cover others.
		return RightTreeBuilder.builder().system().workflow().processes().delete().custom(SharkFunctions.getProcessDefId(processId)).build();
	}

	@Override
	protected AuditTypes auditType() {
		// No audit type is given for this action.
		return null;
	}

	@Override
	protected void perform(String processId, String activityId) throws Exception {
		ServiceFactory.getProcessService().abort(processId);
	}
}
