/*
 * Loads every organizational unit sorted by symbol and passes the list and its total count to the
 * "showOrgUnits" page.
 */
package com.talrarex.struts.action;

import com.valdador.pwfl.administration.structure.OrganizationalUnit;
import com.valdador.pwfl.search.CountedResult;
import com.valdador.pwfl.search.Sorter;
import com.valdador.pwfl.util.FinderFactory;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * Lista jednostek organizacyjnych (wg symbolu).
 */
public class OrganizationalUnitsAction extends Action
{
	@Override
	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
	{
		// Every filter and paging argument is null, so no criteria are applied and only the sorter
		// by symbol is set.
		CountedResult<OrganizationalUnit> orgUnits = FinderFactory.getOrganizationalUnitFinder()
				.find(null, null, null, null, null, null, null, null, new Sorter("symbol"));
		request.setAttribute("alOrgUnits", orgUnits.getData());
		// maxPageSize is set to the total number of units, as a string.
		request.setAttribute("maxPageSize", String.valueOf(orgUnits.getTotal()));
		return mapping.findForward("showOrgUnits");
	}
}
