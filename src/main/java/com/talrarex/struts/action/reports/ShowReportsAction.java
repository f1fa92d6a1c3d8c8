/*
 * Serves the report list page for a logged-in user. Requests with no session or no "username"
 * attribute go to "welcome", as does any result from Authorization.checkRight("system.reports")
 * other than 1 or 0. Without a "type" parameter it only sets the flags the selection page reads.
 * With a type it loads that user's reports of that type, translates each name and description, and
 * forwards to "showTypedReports". Any exception is logged and also ends at "welcome".
 */
package com.talrarex.struts.action.reports;

import com.talrarex.database.DBManagement;
import com.talrarex.database.ReportsTable;
import com.talrarex.i18n.I18NCustom;
import com.talrarex.util.Authorization;
import com.talrarex.util.reports.ReportPermissions;

import java.util.ArrayList;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpSession;

import org.apache.log4j.Logger;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class ShowReportsAction extends Action{

	public static Logger log = Logger.getLogger(ShowReportsAction.class);
	
	@Override
	public ActionForward execute(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response) {
		
		log.debug("******************************ShowRaportsAction********************");
		
		try{
		
		 I18NCustom customi18n = new I18NCustom(request);
		  
	     // getSession(false) never creates a session, so a visitor who has no session gets null
	     // here and is sent away below.
	     HttpSession session = request.getSession(false);
	
	     if (session == null || session.getAttribute("username") == null){
	        return mapping.findForward("welcome");
	      }
	     
	    String sUserName = (String)session.getAttribute("username");
	    
	    int rights = Authorization.checkRight("system.reports",sUserName,false,false);
	    
	    if(rights == 1 || rights == 0)
	    {

		    String type = request.getParameter("type");
		    
		    //show possibility to select type
		    if(type == null){
		    	
		    	// ReportPermissions is asked with a null report, so the result reflects the user's
		    	// general right to create reports.
		    	request.setAttribute("canCreateRaport", ReportPermissions.reportPermissions(sUserName, null));
		    	request.setAttribute("ReportPrivate", "true");
		    	request.setAttribute("ReportPublic", "true");
		    	
		    	return mapping.findForward("showReports");
		    }
		   
		    DBManagement dbm = new DBManagement();
		    ArrayList<ReportsTable> alReports = dbm.GetAllReportsForUserWithType(sUserName, type);
		    
		    for (com.talrarex.database.ReportsTable reportsTable : alReports) {
				
		    	// The stored name and description are used as message keys and replaced in place,
		    	// so the request attribute below carries translated text.
		    	reportsTable.setReportName(customi18n.getString(reportsTable.getReportName()));
		    	reportsTable.setReportDescr(customi18n.getString(reportsTable.getReportDescr()));
		    			    	
			}
	
		    request.setAttribute("type",type);
		    
	    	request.setAttribute("alReports",alReports);
	    	
		    return mapping.findForward("showTypedReports");
	    }else{
	    	return mapping.findForward("welcome");
	    }
	    
		}catch(Exception e)
		{
			 // The exception is not rethrown; control falls through to the "welcome" forward
			 // below.
			 log.error(e.getMessage(), e);
		}
		
		
		return mapping.findForward("welcome");
	}
}
