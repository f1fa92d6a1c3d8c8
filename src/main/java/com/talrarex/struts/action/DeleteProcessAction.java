package com.talrarex.struts.action;

import com.talrarex.database.authorization.RightTreeBuilder;
import com.talrarex.util.SharkFunctions;
import com.valdador.pwfl.audit.util.AuditTypes;
import com.valdador.pwfl.util.ServiceFactory;

import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * Usunięcie instancji procesu z wyników widoku (DeleteProcess.do?ProcessId=..), z prawem usuwania procesów danego typu.
 */
public class DeleteProcessAction extends ViewResultChangeAction {

	@Override
	protected String rightLevel(String processId) {
		return RightTreeBuilder.builder().system().workflow().processes().delete().custom(SharkFunctions.getProcessDefId(processId)).build();
	}

	@Override
	protected AuditTypes auditType() {
		return AuditTypes.AUDIT_DELETE_PROCESS;
	}

	@Override
	protected void perform(String processId, String activityId) throws Exception {
		ServiceFactory.getProcessService().deleteProcess(processId);
	}

	/** Usuniętego procesu nie ma już w historii: strona startowa. */
	@Override
	protected ActionForward done(ActionMapping mapping, String processId) {
		return mapping.findForward("welcome");
	}
}
