/*
 * Shows the history page of one workflow activity. execute runs executeAction inside a fresh Shark
 * context with shorter timeouts and turns any exception into the "notaskhistory" forward with a
 * localized message. executeAction resolves the activity and process ids from request parameters,
 * then the session, then instance fields. For a logged-in user it checks access, loads history,
 * assignment and definition data, builds the history form and fills request attributes for
 * "taskhistory". Without a username it parks the ids in the session under an externalClick marker
 * and forwards to "welcome", so a later logged-in call can reuse and clear them.
 */
package com.talrarex.struts.action;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.talrarex.util.HistoryVariable;
import com.talrarex.util.XpdlPackageManager;
import com.valdador.pwfl.administration.configuration.SystemParameter;
import com.valdador.pwfl.administration.configuration.SystemParameterFinder;
import com.valdador.pwfl.form.service.SystemContextService;
import com.valdador.pwfl.i18n.MessageHelper;
import com.valdador.pwfl.i18n.xpdl.PackageTranslationHelper;
import com.valdador.pwfl.shark.SharkContext;
import com.valdador.pwfl.transaction.support.TransactionWrapper;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.util.ShaKey;
import com.valdador.pwfl.util.SpringContext;
import com.valdador.pwfl.administration.configuration.SystemParameterDto;
import com.valdador.pwfl.workflow.CheckActivityAccess;
import com.valdador.pwfl.workflow.activity.ActivityState;
import com.valdador.pwfl.workflow.activity.internal.ActivityAssignmentsService;
import com.valdador.pwfl.workflow.activity.internal.dto.ActivityAssignmentDto;
import com.valdador.pwfl.workflow.form.FormBuilderService;
import com.valdador.pwfl.workflow.form.action.ActionUIFragment;

import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpSession;

import lombok.SneakyThrows;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.enhydra.shark.Shark;
import org.enhydra.shark.api.client.wfservice.AdminMisc;
import org.springframework.context.i18n.LocaleContextHolder;

public class ShowDetailHistoryAction extends Action {

	public static Logger log = Logger.getLogger(
			ShowDetailHistoryAction.class);
	
	/**
	 * Last-resort ids used when neither the request nor the session supplies both; they start as
	 * empty strings rather than null.
	 */
	public String m_histActivityId = "";
	public String m_processKey = "";

	/**
	 * These beans are looked up once, when the class is initialized, and are shared by every
	 * request this action serves.
	 */
	private static CheckActivityAccess checkActivityAccess = SpringContext.getBean(CheckActivityAccess.class);
	private static ShaKey processKeyGenerator = SpringContext.getBean(ShaKey.class);
	private static SystemContextService systemContextService = SpringContext.getBean(SystemContextService.class);

	/**
	 * Shared mapper used only to serialize the system parameter DTOs.
	 */
	private static ObjectMapper mapper = new ObjectMapper();

	@Override
	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request,
								 HttpServletResponse response)
			throws Exception {
		// Any exception from executeAction, including number parsing and Shark failures, is logged
		// and mapped to the "notaskhistory" forward instead of propagating to the container.
		return SharkContext.LOCAL.withNewContext(SharkContext.ofShorterTimeouts())
				.execute(context -> {
					try {
						return executeAction(mapping, form, request, response);
					} catch (Exception ex) {
						log.error("An unexpected error occurred while trying to enter activity history", ex);
						Locale locale = LocaleContextHolder.getLocale();
						request.setAttribute("message",
								MessageHelper.getMessage("Wystapil_nieoczekiwany_blad_przy_probie_wejscia_w_historie_zadania", locale));
						return mapping.findForward("notaskhistory");
					}
				});
	}

	public ActionForward executeAction(ActionMapping mapping,
			ActionForm form,
			HttpServletRequest request,
			HttpServletResponse response)
		throws Exception {
		log.info("******************************ShowDetailHistoryAction********************");

		// The false argument means no session is created, so session stays null for a visitor
		// without one and every session branch below is skipped.
		HttpSession session = request.getSession(false);

		String histActivityId = request.getParameter("histActivityId");
		String processKey = request.getParameter("ProcessId");
		String devMode = request.getParameter("devMode");

		String username = session != null ? (String) session.getAttribute("username") : null;

		String stringViewId = request.getParameter("viewId");
		// A non-empty viewId such as "42" becomes 42L, while null or "" gives null; non-numeric
		// text throws and ends in the error forward.
		Long viewId = StringUtils.isNotEmpty(stringViewId) ? Long.parseLong(stringViewId) : null;

		String acceptanceSource = request.getParameter("acceptanceSource");
		// Blank values such as "  " are normalized to null before being handed to the form
		// builder.
		final String source = StringUtils.isNotBlank(acceptanceSource) ? acceptanceSource : null;

		request.setAttribute("activeTab", "ShowWorkListAction.do");
		if (histActivityId == null) {
			histActivityId = request.getParameter("activityId");
		}
		if (processKey == null) {
			processKey = request.getParameter("ProcessId");
		}

		// If either id is missing, both are replaced from the session, even one that the request
		// did supply; they become null if the session lacks them.
		if((histActivityId == null || processKey == null) && session != null) {
			histActivityId = (String)session.getAttribute("histActivityId");
			processKey = (String)session.getAttribute("ProcessId");

			log.info("SESSION");
		}

		if (session != null && username != null) {
			String sExternalClick = (String) session.getAttribute("externalClick");

			// When an earlier anonymous call left the ShowDetailHistory marker, the parked ids
			// have already been read above, so the marker and ids are removed to stop them being
			// reused.
			if (sExternalClick != null && sExternalClick.compareToIgnoreCase("ShowDetailHistory") == 0) {
				session.setAttribute("externalClick", null);
				session.setAttribute("histActivityId", null);
				session.setAttribute("ProcessId", null);
			}

			if(histActivityId == null || processKey == null) {
				histActivityId = m_histActivityId;
				processKey = m_processKey;
			}

			log.info("histActivityId: " + histActivityId + " processKey: " + processKey);

			// On refusal the check has already put the error message on the request, so this only
			// picks the forward.
			if (!checkActivityAccess.validateIfUserAllowedToViewActivityHistoryAndSetErrorMessage(request, username, processKey, histActivityId)) {
				return mapping.findForward("showErrorMessage");
			}

			HistoryVariable activityHistory = HistoryVariable.getActivityHistory(processKey, histActivityId);

			FormBuilderService formBuilderService = SpringContext.getBean(FormBuilderService.class);

			// The stored state is a numeric string; it is parsed so ActivityState can tell whether
			// the activity is still open.
			boolean isOpen = ActivityState.isOpen(Long.parseLong(activityHistory.getState()));
			String finalHistActivityId = histActivityId;
			ActivityAssignmentsService activityAssignmentsService = SpringContext.getBean(ActivityAssignmentsService.class);
			List<ActivityAssignmentDto> activityAssignments = activityAssignmentsService.getActivityAssignments(processKey, true);
			// Only the first assignment entry whose activity id matches is used; with no match the
			// assignee list is empty.
			List<String> assigneesLogins = activityAssignments.stream()
					.filter(dto -> dto.getActivityId().equals(finalHistActivityId)).findFirst()
					.map(ActivityAssignmentDto::getAssigneesLogins)
					.orElseGet(Collections::emptyList);
			// Editing is offered only while the activity is open and the current user is among its
			// assignees, e.g. open with assignees [a, b] and user b gives true, and a closed
			// activity gives false.
			boolean allowPlusNextEdit = isOpen && assigneesLogins.contains(username);

			String finalProcessKey = processKey;
			// Package, process definition id and activity definition id are fetched in one Shark
			// transaction and carried out in the ProcessInfo record, because the lambda can return
			// only one value.
			ProcessInfo processInfo = TransactionWrapper.get().doInSneakySharkTransaction(sharkTx -> {
				AdminMisc adminMisc = Shark.getInstance().getAdminInterface().getAdminMisc();
				return new ProcessInfo(
						XpdlPackageManager.getInstance().getPackageByProcessId(sharkTx, finalProcessKey),
						adminMisc.getProcessDefinitionId(sharkTx, finalProcessKey),
						adminMisc.getActivityDefinitionId(sharkTx, finalProcessKey, finalHistActivityId));
			}, true);

			String processDefId = processInfo.processDefId();
			String activityDefId = processInfo.activityDefId();
			org.enhydra.shark.xpdl.elements.Package pack = processInfo.pack();

			com.valdador.pwfl.workflow.process.Process process = ServiceFactory.getProcessService().getProcess(processKey);

			// The key derived from the process id is exposed to the view and also passed to the
			// form builder below.
			String processRightKey = processKeyGenerator.get(processKey);

			request.setAttribute("processRightKey", processRightKey);

			request.setAttribute("processId", processKey);
			request.setAttribute("processDefId", processDefId);
			request.setAttribute("activityId", histActivityId);
			request.setAttribute("activityDefId", activityDefId);
			request.setAttribute("processName", process.getName());
			request.setAttribute("activityName", PackageTranslationHelper.getActivityName(pack.getId(), processDefId, activityDefId));
			request.setAttribute("packageId", pack.getId());
			request.setAttribute("packageVersion", pack.getInternalVersion());
			request.setAttribute("activityHistory", activityHistory);
			// The form is built for the HISTORY UI fragment, using the same process right key,
			// view id and acceptance source resolved above.
			String valdadorForm = TransactionWrapper.get().doInSharkTransaction(sharkTx ->
					formBuilderService.build(finalProcessKey, finalHistActivityId, username, session.getId(),
							ActionUIFragment.HISTORY, processRightKey, viewId, source), true);

			request.setAttribute("valdadorForm", valdadorForm);

			// Boolean.valueOf yields true only for "true" in any letter case, so a missing devMode
			// gives false.
			request.setAttribute("devMode", Boolean.valueOf(devMode).booleanValue());
			request.setAttribute("auditSuccess", true);
			request.setAttribute("systemParameters", getSystemParametersJson());
			request.setAttribute("systemContext", systemContextService.buildSystemContextJson());
			request.setAttribute("allowPlusNextEdit", allowPlusNextEdit);
			return mapping.findForward("taskhistory");
		} else if (session != null) {
			session.setAttribute("externalClick", "ShowDetailHistory");
			session.setAttribute("histActivityId", histActivityId);
			session.setAttribute("ProcessId", processKey);
		}

		return mapping.findForward("welcome");

	}

	@SneakyThrows
	private String getSystemParametersJson() {
		SystemParameterFinder systemParameterFinder = SpringContext.getBean(SystemParameterFinder.class);

		List<SystemParameter> parameters = systemParameterFinder.getPublicSystemParameters();
		List<SystemParameterDto> parametersDto = parameters.stream()
				.map(SystemParameterDto::create)
				.sorted()
				.collect(Collectors.toList());
		return StringEscapeUtils.escapeEcmaScript(mapper.writeValueAsString(parametersDto));
	}

	/**
	 * Carries the three values read inside the Shark transaction back to executeAction.
	 */
	private record ProcessInfo(org.enhydra.shark.xpdl.elements.Package pack,
							   String processDefId,
							   String activityDefId) {}
}
