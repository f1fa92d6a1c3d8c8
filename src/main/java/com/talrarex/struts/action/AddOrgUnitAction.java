/*
 * Checks a new or edited organizational unit before it is saved, and reports the first problem as
 * an error message on the request.
 */
package com.talrarex.struts.action;

import com.valdador.pwfl.administration.structure.OrganizationalUnit;
import com.valdador.pwfl.i18n.MessageHelper;
import com.valdador.pwfl.util.FinderFactory;

import jakarta.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.apache.struts.action.Action;

/**
 * Dodawanie jednostki organizacyjnej.
 */
public class AddOrgUnitAction extends Action
{
	/**
	 * Jednostka musi miec nazwe i symbol, a symbol nie moze nalezec do innej jednostki; przy bledzie
	 * komunikat trafia do zadania ("message", "messageType" = error).
	 */
	public boolean validate(HttpServletRequest request, OrganizationalUnit ou)
	{
		String message = null;
		// Only one message is kept: a missing name hides a missing symbol, and both hide a
		// duplicate symbol.
		if (StringUtils.isBlank(ou.getName()))
			message = MessageHelper.getMessage("Prosze_uzupelnic_nastepujace_pole") + " : " + MessageHelper.getMessage("Nazwa");
		else if (StringUtils.isBlank(ou.getSymbol()))
			message = MessageHelper.getMessage("Prosze_uzupelnic_nastepujace_pole") + " : " + MessageHelper.getMessage("Symbol");
		else
		{
			// The symbol is trimmed before the lookup, so " ABC " is checked as "ABC".
			OrganizationalUnit sameSymbol = FinderFactory.getOrganizationalUnitFinder().findBySymbol(ou.getSymbol().trim());
			// A match with the same id is the unit being edited, so it passes. For a new unit
			// without an id, any unit found with that symbol is a conflict.
			if (sameSymbol != null && !sameSymbol.getId().equals(ou.getId()))
				message = MessageHelper.getMessage("Jednostka_organizacyjna_o_podanym_symbolu_juz_istnieje");
		}
		if (message != null)
		{
			request.setAttribute("message", message);
			request.setAttribute("messageType", "error");
			// On false, the request already holds the message for the page to show.
			return false;
		}
		return true;
	}
}
