package com.talrarex.struts.action;

import com.talrarex.util.Authorization;
import com.valdador.pwfl.audit.builder.AuditBuilder;
import com.valdador.pwfl.audit.util.AuditTypes;
import com.valdador.pwfl.i18n.MessageHelper;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpSession;

import org.apache.log4j.Logger;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * Wspólna obsługa akcji wyników widoku (linki ViewResultAction: AbortActivity.do, SuspendActivity.do,
 * ResumeActivity.do, AbortProcess.do, DeleteProcess.do) z parametrami ProcessId i ActivityId.
 * Akcję wykonuje użytkownik z uprawnieniem, pod którym widok pokazuje jej link; parametry żądania
 * trafiają do audytu. Po wykonaniu pokazywana jest historia procesu, błąd - na stronie komunikatu.
 */
public abstract class ViewResultChangeAction extends Action {

	public static Logger log = Logger.getLogger(ViewResultChangeAction.class);

	@Override
	public ActionForward execute(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response)
	throws Exception {
		HttpSession session = request.getSession(false);
		if (session == null || session.getAttribute("username") == null) {
			return mapping.findForward("welcome");
		}
		String userName = (String) session.getAttribute("username");
		String processId = request.getParameter("ProcessId");
		String activityId = request.getParameter("ActivityId");

		Map<String, Object> params = new LinkedHashMap<String, Object>();
		params.put("ProcessId", processId);
		if (activityId != null) {
			params.put("ActivityId", activityId);
		}
		AuditBuilder audit = AuditBuilder.getInstance().type(auditType()).params(params);

		if (Authorization.checkRight(rightLevel(processId), userName, false, false) != Authorization.nFULL) {
			request.setAttribute("message", MessageHelper.getMessage("Brak_uprawnien"));
			return failure(mapping, request, audit);
		}
		try {
			perform(processId, activityId);
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			request.setAttribute("message", e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName());
			return failure(mapping, request, audit);
		}
		if (auditType() != null) {
			audit.buildSuccess(request);
		}
		return done(mapping, processId);
	}

	private ActionForward failure(ActionMapping mapping, HttpServletRequest request, AuditBuilder audit) {
		if (auditType() != null) {
			audit.buildFailure(request);
		}
		return mapping.findForward("showErrorMessage");
	}

	/** Historia procesu po zmianie. */
	protected ActionForward done(ActionMapping mapping, String processId) {
		return new ActionForward("/ShowProcessHistory.do?ProcessId=" + URLEncoder.encode(processId, StandardCharsets.UTF_8), true);
	}

	/** Poziom uprawnienia, pod którym widok pokazuje link akcji. */
	protected abstract String rightLevel(String processId);

	/** Typ audytu akcji; null, gdy akcja nie ma audytu. */
	protected abstract AuditTypes auditType();

	protected abstract void perform(String processId, String activityId) throws Exception;
}
