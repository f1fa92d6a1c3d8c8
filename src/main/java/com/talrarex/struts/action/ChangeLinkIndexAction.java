/*
 * Edits one link index when the session holds a username, otherwise forwarding to "welcome". If
 * the index exists, it records old and new values for the audit, applies the form's values, saves,
 * and sets a success audit and message. Whether or not it exists, the index list for the form's
 * link id is rebuilt and the action forwards to "showNewLinkIndecies". A missing index therefore
 * shows the list with no change, no audit and no message.
 */
package com.talrarex.struts.action;

import com.talrarex.database.DBManagement;
import com.talrarex.database.LinkIndexTable;
import com.talrarex.struts.form.IndexForm;
import com.valdador.pwfl.audit.builder.AuditBuilder;
import com.valdador.pwfl.audit.util.AuditTypes;
import com.valdador.pwfl.i18n.MessageHelper;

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

public class ChangeLinkIndexAction extends Action
{
	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
	{
		HttpSession session = request.getSession(false);
		if (session == null || session.getAttribute("username") == null)
			return mapping.findForward("welcome");
		IndexForm indexForm = (IndexForm)form;
		
		DBManagement dbm = new DBManagement();
		String indexId = indexForm.getIndexId();
		LinkIndexTable index = dbm.getLinkIndex(indexId);
		
		AuditBuilder builder = AuditBuilder.getInstance().type(AuditTypes.AUDIT_EDIT_LINK_INDEX);
		Map<String, Object> params = new LinkedHashMap<String, Object>();
		
		params.put("linkId", indexId);
		if (index != null)
		{
			params.put("indexName", index.getIndexName() + " > " + indexForm.getIndexName());
			String oldLinkIndexDescription = index.getIndexDescription() != null ? index.getIndexDescription() : "";
			params.put("indexDescription", oldLinkIndexDescription + " > " + indexForm.getIndexDescription());
			// The index type is recorded as "old;new", while the other fields use "old > new".
			params.put("indexType", index.getIndexType() + ";" + indexForm.getIndexType());
			params.put("indexValue", index.getIndexValues() + " > " + indexForm.getIndexValue());
			builder.params(params);
			// The form's link id is parsed with new Long, so a non-numeric value throws before the
			// save.
			index.setLinkIndexTable(new Long(indexForm.getLinkId()), indexForm.getIndexName(), indexForm.getIndexDescription(), indexForm.getIndexType(), indexForm.getIndexValue());
			dbm.changeLinkIndex(index);
			request.setAttribute("audit", builder.buildSuccess());
		}
		
		LinkIndeciesAction linkIndeciesAction = new LinkIndeciesAction();
		ArrayList alIndecies = linkIndeciesAction.GetIndecies(request, indexForm.getLinkId());
		
		request.setAttribute("alIndecies", alIndecies);
		// This repeats the null test above, so the success message appears only when an index was
		// found and saved.
		if (index != null)
		{
			request.setAttribute("message", MessageHelper.getMessage("Indeks_zostal_zmieniony"));
			request.setAttribute("messageType", "success");
		}
		return mapping.findForward("showNewLinkIndecies");
	}
}
