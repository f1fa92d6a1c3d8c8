package com.talrarex.struts.action;

import com.valdador.pwfl.form.service.SystemContextService;
import com.valdador.pwfl.transaction.support.TransactionWrapper;
import com.valdador.pwfl.util.ShaKey;
import com.valdador.pwfl.util.SharkUtils;
import com.valdador.pwfl.util.SpringContext;
import com.valdador.pwfl.workflow.form.FormBuilderService;
import com.valdador.pwfl.workflow.form.action.ActionUIFragment;
import com.valdador.pwfl.workflow.process.internal.InternalProcessService;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpSession;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * Formularz zadania (link OpenActivityAction widoku: ProcesActivity.do z parametrami processKey,
 * activityId i opcjonalnie viewId, acceptanceSource). Zadanie otwiera tylko użytkownik, który może je
 * przyjąć (InternalProcessService.checkIfCanOpen); strona dostaje formularz zadania z wartościami
 * (FormBuilderService, fragment FORM), klucz uprawnień procesu i kontekst systemu. Odmowa lub błąd -
 * na stronie komunikatu.
 */
public class ProcesActivityAction extends Action {

	/**
	 * A single logger is shared by all requests handled by this action.
	 */
	public static Logger log = Logger.getLogger(ProcesActivityAction.class);

	@Override
	public ActionForward execute(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response)
	throws Exception {
		// getSession(false) does not create a session. A request without a session, or without
		// "username" in it, goes to the start page.
		HttpSession session = request.getSession(false);
		if (session == null || session.getAttribute("username") == null) {
			return mapping.findForward("welcome");
		}
		String userName = (String) session.getAttribute("username");
		String processKey = request.getParameter("processKey");
		String activityId = request.getParameter("activityId");
		String acceptanceSource = request.getParameter("acceptanceSource");
		// A blank acceptanceSource is passed on as null rather than as an empty string.
		String source = StringUtils.isNotBlank(acceptanceSource) ? acceptanceSource : null;
		try {
			String stringViewId = request.getParameter("viewId");
			// A viewId that is not a number throws NumberFormatException, which the catch below
			// turns into the error page.
			Long viewId = StringUtils.isNotEmpty(stringViewId) ? Long.parseLong(stringViewId) : null;
			// The process rights key is derived from the process key and is passed both to the
			// form builder and to the page.
			String processRightKey = SpringContext.getBean(ShaKey.class).get(processKey);
			InternalProcessService internalProcessService = SpringContext.getBean(InternalProcessService.class);
			FormBuilderService formBuilderService = SpringContext.getBean(FormBuilderService.class);
			// The permission check runs before the activity name is read, inside the same
			// transaction. A refusal therefore throws before any form is built, and the catch
			// handles it.
			String activityName = TransactionWrapper.get().doInSneakySharkTransaction(sharkTx -> {
				internalProcessService.checkIfCanOpen(sharkTx, userName, processKey, activityId);
				return SharkUtils.getExecutionAdministration().getActivity(sharkTx, processKey, activityId).name(sharkTx);
			}, true);
			// The form is built in a separate transaction, only after the check has passed. It
			// uses the session id and the FORM fragment.
			String valdadorForm = TransactionWrapper.get().doInSharkTransaction(sharkTx ->
					formBuilderService.build(processKey, activityId, userName, session.getId(),
							ActionUIFragment.FORM, processRightKey, viewId, source), true);
			// The page receives the process key under the name "processId".
			request.setAttribute("processId", processKey);
			request.setAttribute("activityId", activityId);
			request.setAttribute("activityName", activityName);
			request.setAttribute("processRightKey", processRightKey);
			request.setAttribute("valdadorForm", valdadorForm);
			request.setAttribute("systemContext", SpringContext.getBean(SystemContextService.class).buildSystemContextJson());
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			// Exceptions without a message show their class name instead, for example
			// "NullPointerException", so the error page never gets a null message.
			request.setAttribute("message", e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName());
			return mapping.findForward("showErrorMessage");
		}
		return mapping.findForward("task");
	}
}
