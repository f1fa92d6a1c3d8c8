/*
 * Deletes the substitution identified by the "delegationId" parameter after capturing its details
 * for the audit. It then rebuilds the current user's paged delegation list and forwards to
 * "showNewDelegations". The list query runs in admin mode when the user holds System.Admin. Page
 * size, page number, start index and sorting come from DisplayTagUtils. Exceptions are not caught
 * here and propagate out of execute.
 */
package com.talrarex.struts.action;

import com.talrarex.util.Authorization;
import com.talrarex.util.DisplayTagUtils;
import com.talrarex.util.sort.properties.SubstitutionSortProperty;
import com.valdador.pwfl.administration.substitution.Substitution;
import com.valdador.pwfl.administration.substitution.SubstitutionDto;
import com.valdador.pwfl.administration.substitution.SubstitutionFinder;
import com.valdador.pwfl.administration.substitution.SubstitutionService;
import com.valdador.pwfl.audit.builder.AuditBuilder;
import com.valdador.pwfl.audit.util.AuditTypes;
import com.valdador.pwfl.i18n.MessageHelper;
import com.valdador.pwfl.search.CountedResult;
import com.valdador.pwfl.search.Sorter;
import com.valdador.pwfl.util.FinderFactory;
import com.valdador.pwfl.util.ServiceFactory;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.LinkedHashMap;
import java.util.List;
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
 *
 * Akcja obsługująca żądanie usunięcia zastępstwa
 * Parametry zapisywane w audycie: dane usuwanego zastępstwa
 */
public class DeleteDelegationAction extends Action {

	public static Logger log = Logger.getLogger(DeleteDelegationAction.class);


	@Override
	public ActionForward execute(ActionMapping actionMapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response)
	throws Exception {
		log.debug("******************************DeleteDelegationAction********************");
		HttpSession session = request.getSession(false);
		// The username drives both the admin-right check and the per-user page size below.
		String userName = (String) session.getAttribute("username");

		// A missing or non-numeric parameter makes new Long throw, ending the request before
		// anything is deleted.
		Long substitutionId = new Long(request.getParameter("delegationId"));

		// Get service for substitution
		SubstitutionService substitutionService = ServiceFactory.getSubstitutionService();
		SubstitutionFinder substitutionFinder = FinderFactory.getSubstitutionFinder();

		// Get substitution
		Substitution substitution = substitutionFinder.get(substitutionId, new String[]{ "substituted", "substitute", "role"});

		// Build audit

		AuditBuilder auditBuilder = AuditBuilder.getInstance()
				.type(AuditTypes.AUDIT_DELETE_DELEGATION);
		// Audit params are taken from the loaded entity before the deletion runs.
		auditBuilder.params(buildAuditParams(substitution));

		// Delete substitution
		substitutionService.deleteSubstitution(substitution);

		// Find all delegations
		boolean adminMode = Authorization.checkRight("System.Admin", userName, false, false) == 0;

		Integer pageSize = DisplayTagUtils.getUserPageSize(userName);
		Integer pageNr = DisplayTagUtils.getPageNumber(request, "substitution");
		// The start index is derived from the page number and the user's page size, so the list
		// reopens on the requested page.
		Integer pageStartIndex = DisplayTagUtils.getStartIndex(pageNr, pageSize);

		Sorter pageSorter = DisplayTagUtils.getSorter(request,
				"substitution", SubstitutionSortProperty.class);

		CountedResult<Substitution> substitutions =
			UserDelegationsAction.findSubstitutions(userName, adminMode, pageSorter, pageStartIndex, pageSize);

		// Build delegations for display
		List<SubstitutionDto> substitutionsDto = UserDelegationsAction.buildSubstitutions(substitutions.getData());

		// Set attributes
		request.setAttribute("alDelegations", substitutionsDto);
		// Points the paging and sorting links back at the delegation list action rather than at
		// this delete action.
		request.setAttribute("requestURI", "/UserDelegations.do");
		request.setAttribute("pageSize", pageSize);
		// The total count across all pages, passed as a string for the pager.
		request.setAttribute("maxPageSize", String.valueOf(substitutions.getTotal()));
		request.setAttribute("message", MessageHelper.getMessage("Zastepstwo_zostalo_usuniete_pomyslnie"));
		request.setAttribute("messageType", "success");

		return actionMapping.findForward("showNewDelegations");
	}

	/**
	 * Fills an insertion-ordered map from the substitution. A missing process id, role or finish
	 * date is written as "*". Both dates use the pattern yyyy-MM-dd, and the start date is
	 * formatted without a null check.
	 */
	private Map<String, Object> buildAuditParams(Substitution substitution) {

		Map<String, Object> params = new LinkedHashMap<String, Object>();

		params.put("userDelegationId", substitution.getId());

		String processDefId = substitution.getProcessDefId() != null ? substitution.getProcessDefId() : "*";
		params.put("processName", processDefId);

		String participantName = substitution.getRole() != null ? substitution.getRole().getRoleId() : "*";
		params.put("participantName", participantName);

		params.put("usernameId", substitution.getSubstituted().getUserName());
		params.put("delegatedUserName", substitution.getSubstitute().getUserName());

		DateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd");
		params.put("startDate", dateFormatter.format(substitution.getStartDate().toDate()));

		String finishDate = substitution.getFinishDate() != null ?
				dateFormatter.format(substitution.getFinishDate().toDate()) : "*";
		params.put("finishDate", finishDate);

		return params;
	}
}
