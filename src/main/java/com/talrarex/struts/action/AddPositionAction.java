/*
 * Checks a new or edited position before it is saved, and reports the first problem as an error
 * message on the request.
 */
package com.talrarex.struts.action;

import com.valdador.pwfl.administration.structure.Position;
import com.valdador.pwfl.i18n.MessageHelper;
import com.valdador.pwfl.util.FinderFactory;

import jakarta.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.apache.struts.action.Action;

/**
 * Dodawanie stanowiska.
 */
public class AddPositionAction extends Action
{
	/**
	 * Stanowisko musi miec nazwe i symbol, a symbol nie moze nalezec do innego stanowiska; przy
	 * bledzie komunikat trafia do zadania ("message", "messageType" = error).
	 */
	public boolean validate(HttpServletRequest request, Position position)
	{
		String message = null;
		// Only one message is kept: a missing name hides a missing symbol, and both hide a
		// duplicate symbol.
		if (StringUtils.isBlank(position.getName()))
			message = MessageHelper.getMessage("Prosze_uzupelnic_nastepujace_pole") + " : " + MessageHelper.getMessage("Nazwa");
		else if (StringUtils.isBlank(position.getSymbol()))
			message = MessageHelper.getMessage("Prosze_uzupelnic_nastepujace_pole") + " : " + MessageHelper.getMessage("Symbol");
		else
		{
			// The symbol is trimmed before the lookup, so surrounding spaces do not hide a
			// duplicate.
			Position sameSymbol = FinderFactory.getPositionFinder().findBySymbol(position.getSymbol().trim());
			// A match with the same id is the position itself being edited, so it is not a
			// duplicate.
			if (sameSymbol != null && !sameSymbol.getId().equals(position.getId()))
				message = MessageHelper.getMessage("Wprowadzony_symbol_stanowiska_juz_istnieje_w_systemie");
		}
		if (message != null)
		{
			request.setAttribute("message", message);
			request.setAttribute("messageType", "error");
			return false;
		}
		return true;
	}
}
