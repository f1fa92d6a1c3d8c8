/*
 * Renames a link and updates its description for a session with a username, otherwise forwarding
 * to "welcome". Old and new values are recorded as "old;new" audit parameters before the update is
 * applied and saved. The user's link list is then rebuilt through LinksAction.GetLinks, and the
 * action forwards to "showNewLinks" with a success audit.
 */
package com.talrarex.struts.action;

import com.talrarex.database.DBManagement;
import com.talrarex.database.LinkTable;
import com.talrarex.struts.form.AddLinkForm;
import com.valdador.pwfl.audit.builder.AuditBuilder;
import com.valdador.pwfl.audit.util.AuditTypes;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpSession;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class ChangeLinkAction extends Action
{
	
	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
	{
		AddLinkForm addLinkForm = (AddLinkForm)form;
		
		AuditBuilder builder = AuditBuilder.getInstance().type(AuditTypes.AUDIT_UPDATE_LINK);
		Map<String, Object> params = new LinkedHashMap<String, Object>();
		
		HttpSession session = request.getSession(false);
		if (session!=null && session.getAttribute("username")!=null)
		{
			String sUserName = (String)session.getAttribute("username");
			String linkId = addLinkForm.getLinkId();
			params.put("linkId", linkId);
			
			DBManagement dbm = new DBManagement();
			LinkTable linkTable = dbm.getLink(linkId);
			// The id is set again from the form, parsed as a Long, before the object is saved.
			linkTable.setId(new Long(addLinkForm.getLinkId()));
			params.put("linkName", linkTable.getLinkName() + ";" + addLinkForm.getLinkName());
			// A null old description is shown as "" in the audit. The old name is used as it is.
			String oldLinkDescription = linkTable.getLinkDescription() != null ? linkTable.getLinkDescription() : "";
			params.put("linkDescr", oldLinkDescription + ";" + addLinkForm.getLinkDescr());
			builder.params(params);
			
			// The audit values were captured above, before this call overwrites the name and
			// description.
			linkTable.UpdateLinkTable(addLinkForm.getLinkName(), addLinkForm.getLinkDescr());
			dbm.changeLink(linkTable);
			
			LinksAction linksAction = new LinksAction();
			ArrayList alLinks = linksAction.GetLinks(request, sUserName);
			request.setAttribute("alLinks", alLinks);
			
			request.setAttribute("audit", builder.buildSuccess());
			
			return mapping.findForward("showNewLinks");
		}
		else
			return mapping.findForward("welcome");
	}
}
