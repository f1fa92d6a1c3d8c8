/*
 * Builds one page of the position list from the request's search, paging and sort parameters, and
 * passes it to the "showPositions" page.
 */
package com.talrarex.struts.action;

import com.talrarex.util.PositionsSearchPageSetup;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * Lista stanowisk: strona wg wyszukiwania, stronicowania i sortowania z zadania
 * (PositionsSearchPageSetup).
 */
public class PositionsAction extends Action
{
	@Override
	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
	{
		PositionsSearchPageSetup pageSetup = new PositionsSearchPageSetup();
		// setupSearchPages runs first, because the limit and maximum page size read right after
		// come from the same pageSetup object.
		request.setAttribute("alPositions", pageSetup.setupSearchPages(request));
		request.setAttribute("pageSize", pageSetup.getLimit());
		request.setAttribute("maxPageSize", String.valueOf(pageSetup.getMaxPageSize()));
		return mapping.findForward("showPositions");
	}
}
