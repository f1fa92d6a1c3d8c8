/*
 * Updates a stored LDAP domain from a form when the session holds a username; otherwise it
 * forwards to "disconnect" without touching the database. It records each old value beside the new
 * one for the audit, then validates the selected fields. On success it builds a replacement
 * Domain, including the attribute mappings, and saves it. Success, validation failure and
 * exceptions each set a message, a message type and an audit result. The domain list is always
 * reloaded before forwarding to "showNewDomains".
 */
package com.talrarex.struts.action;

import com.talrarex.database.DBManagement;
import com.valdador.pwfl.administration.user.Domain;
import com.talrarex.struts.action.util.DesEncrypter;
import com.talrarex.struts.form.DomainForm;
import com.valdador.pwfl.audit.builder.AuditBuilder;
import com.valdador.pwfl.audit.util.AuditTypes;
import com.valdador.pwfl.i18n.MessageHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpSession;

import org.apache.log4j.Logger;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class ChangeDomainAction extends Action
{
	public static Logger log = Logger.getLogger(ChangeDomainAction.class);
	
	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
	{
		DomainForm domainForm =(DomainForm)form;
		HttpSession session = request.getSession(false);
		if (session!=null && session.getAttribute("username")!=null)
		{
			DBManagement dbm = new DBManagement();
	    	String domainId = domainForm.getDomainId();
	    	// The record is fetched before the try. If it is null, the first audit line below
	    	// throws, and the catch reports the general LDAP error.
	    	Domain domainTable = dbm.getDomain(domainId);
	    	
	    	String message = "";
	    	String messageType = "";
    		AuditBuilder builder = AuditBuilder.getInstance().type(AuditTypes.AUDIT_UPDATE_LDAP_SERVER);
    		Map<String, Object> params = new HashMap<String, Object>();

			try {
				params.put("domainId", domainForm.getDomainId());
				// Audit values read "old > new", with a null old value shown as an empty string.
				params.put("domainName", ensureAuditParamNotNull(domainTable.getDomainName()) +
						" > " + domainForm.getDomainName());
				String oldDomainServer = domainTable.getDomainName() != null ? domainTable.getDomainName() : "";
				params.put("domainServer", ensureAuditParamNotNull(domainTable.getDomainServerAdres()) +
						" > " + domainForm.getDomainServer());
				params.put("domainServerPort",  ensureAuditParamNotNull(domainTable.getDomainServerPort()) +
						" > " + domainForm.getDomainServerPort());
				params.put("domainUser",  ensureAuditParamNotNull(domainTable.getDomainUser()) +
						" > " + domainForm.getDomainUser());
				params.put("domainBaseSearch",  ensureAuditParamNotNull(domainTable.getDomainBaseSearch()) +
						" > " + domainForm.getDomainBaseSearch());
				params.put("usernameTemplate",  ensureAuditParamNotNull(domainTable.getUsernameTemplate()) +
						" > " + domainForm.getUsernameTemplate());
				params.put("domainSpnego",  ensureAuditParamNotNull(domainTable.getDomainSpnego()) +
						" > " + domainForm.getDomainSpnego());
				// The parameters are attached before validation, so a failure audit carries the
				// same old and new values as a success.
				builder.params(params);
			
				if( domainForm.validateSelectedFields() )
				{
		    		// A port that is not numeric makes new Long throw here, which ends in the
		    		// catch as the general error.
		    		domainTable = new Domain(domainForm.getDomainId(), 
		    				  domainForm.getDomainName(), domainForm.getDomainServer(), 
		    				  new Long(domainForm.getDomainServerPort()), 
		    				  domainForm.getDomainUser(), 
		    				  getDomainPassword(domainForm, domainTable), 
		    				  domainForm.getDomainBaseSearch(), 
		    				  domainForm.getUsernameTemplate(),
		    				  domainForm.getDomainSpnego());
		    		
		    		//mappings
		    		domainTable.setUsernameMapping(domainForm.getUsernameMapping());
		    		domainTable.setFirstnameMapping(domainForm.getFirstnameMapping());
		    		domainTable.setLastnameMapping(domainForm.getLastnameMapping());
		    		domainTable.setEmailMapping(domainForm.getEmailMapping());
		    		domainTable.setMemberMapping(domainForm.getMemberMapping());
		    		domainTable.setMemberOfMapping(domainForm.getMemberOfMapping());
		    		domainTable.setNumberMapping(domainForm.getNumberMapping());
		    		domainTable.setLdapOverSsl(domainForm.getLdapOverSsl());
		    		
		    		// The save happens only after every mapping and the SSL flag are set on the
		    		// new object.
		    		dbm.changeDomain(domainTable);
		    		request.setAttribute("audit", builder.buildSuccess());
		    		message = MessageHelper.getMessage("ldapChange.success");
					messageType = "success";
		    	}
		    	else
		    	{
		    		request.setAttribute("audit", builder.buildFailure());
		    		message = MessageHelper.getMessage("ldapChange.error.general") + " " + MessageHelper.getMessage("ldapChange.error.incorrectValues");
		    		messageType = "error";
		    	}
			}
			catch(Exception e) {
				log.error("Błąd podczas edycji serwera LDAP:", e);
				request.setAttribute("audit", builder.buildFailure());
				message = MessageHelper.getMessage("ldapChange.error.general");
				messageType = "error";
			}
			
			request.setAttribute("message", message);
			request.setAttribute("messageType", messageType);
			
	    	// Reached after success, validation failure or exception, so the page always shows the
	    	// current domain list.
	    	ArrayList alDomains = dbm.GetAllDomains();
	    	request.setAttribute("alDomains", alDomains);
	    	return mapping.findForward("showNewDomains");
		}
		else
			return mapping.findForward("disconnect");
	}
	
	private String ensureAuditParamNotNull(Object auditParam) {
		// Null becomes "", and any other value is rendered through toString.
		return auditParam != null ? auditParam.toString() : "";
	}
	
	/**
	 * An empty or whitespace-only form password keeps the stored value unchanged. Any other input
	 * is encrypted with DesEncrypter before being placed on the new Domain.
	 */
	private String getDomainPassword(DomainForm domainForm, Domain domainTable)
	{
		String sDomainPassword = domainForm.getDomainUserPassword();
		if( sDomainPassword == null || sDomainPassword.trim().equals("") )
		{
			sDomainPassword = domainTable.getDomainUserPassword();
		}
		else
		{
			DesEncrypter d = new DesEncrypter();
			sDomainPassword = d.encrypt(sDomainPassword);
		}
		return sDomainPassword;
	}
}
