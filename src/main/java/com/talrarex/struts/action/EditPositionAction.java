/*
 * Loads one position for the edit page and puts it and its roles on the request for the
 * "showNewRoles" view.
 */
package com.talrarex.struts.action;

import com.talrarex.struts.form.PositionDataForm;
import com.valdador.pwfl.administration.structure.Position;
import com.valdador.pwfl.util.ServiceFactory;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * Formularz edycji stanowiska: stanowisko (z jednostka, nadrzednym i uzytkownikiem) i jego role.
 */
public class EditPositionAction extends Action
{
	@Override
	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
	{
		PositionDataForm positionDataForm = (PositionDataForm) form;
		// The extra names tell the service which related objects to load with the position, so the
		// page can read them. A non-numeric id throws NumberFormatException.
		Position position = ServiceFactory.getStructureService().getPosition(Long.valueOf(positionDataForm.getPositionId()),
				"user", "organizationalUnit", "higherPosition", "roles");
		request.setAttribute("position", position);
		// The roles are also exposed on their own under the name "alRoles", which the page reads.
		request.setAttribute("alRoles", position.getRoles());
		return mapping.findForward("showNewRoles");
	}
}
