/*
 * Handles the submit of a notification-definition edit form. It checks the session and loads the
 * stored definition, then validates name, subject and template path, and saves the submitted
 * definition only when all three are filled. It pairs old and new values in an audit params map,
 * rebuilds the process's activities, variables and notification info as request attributes, and
 * forwards to "processEmailNotification". Success or failure travels through isChangeFormValid and
 * message, which both the validation and the catch block can change before the final attributes
 * are set.
 */
package com.talrarex.struts.action;

import com.talrarex.database.DBManagement;
import com.valdador.pwfl.notification.NotificationDefTable;
import com.talrarex.struts.form.NotificationForm;
import com.talrarex.util.ActivityVariable;
import com.talrarex.util.NotificationInfo;
import com.talrarex.util.SharkFunctions;
import com.valdador.pwfl.audit.builder.AuditBuilder;
import com.valdador.pwfl.audit.util.AuditTypes;
import com.valdador.pwfl.i18n.MessageHelper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpSession;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.enhydra.shark.xpdl.elements.Activities;
import org.enhydra.shark.xpdl.elements.Activity;
import org.enhydra.shark.xpdl.elements.WorkflowProcess;

public class ChangeNotificationAction extends Action
{

    public static Logger log = Logger.getLogger(ChangeNotificationAction.class);


    @Override
    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request,
                                 HttpServletResponse response) {
        log.debug("****************************** ChangeNotificationAction *********************************");
        // Starts true and flips only on a blank required field or an exception. It decides whether
        // the save runs, which audit result is built and which messageType is sent.
        boolean isChangeFormValid = true;
    	AuditBuilder builder = AuditBuilder.getInstance().type(AuditTypes.AUDIT_EDIT_NOTIFICATION);
    	Map<String, Object> params = new LinkedHashMap<String, Object>();
    	// Default success text, replaced by the first failing check or by the exception text.
    	String message = MessageHelper.getMessage("Powiadomienie_zostalo_zmienione");
    	try
    	{
	        HttpSession session = request.getSession(false);
	        // Without a live session holding a username, nothing is read or saved and no message
	        // attributes are set before the "disconnect" forward.
	        if (session == null || session.getAttribute("username") == null) {
	            return mapping.findForward("disconnect");
	        }

	        NotificationForm notificationForm = (NotificationForm) form;
	        DBManagement dbManagement = new DBManagement();

	        String procTypeId = notificationForm.getProcDefId();
	        String notificationId = notificationForm.getId();
	        String notificationName = notificationForm.getName();
	        String notificationSubject = notificationForm.getSubject();
	        String notificationCondition = notificationForm.getCondition();
	        String notificationVariable = notificationForm.getVariable();
	        String notificationValue = notificationForm.getValue();
	        String notificationPath = notificationForm.getPath();

	        // Loaded before validation so its values can be paired with the submitted ones in the
	        // audit parameters.
	        NotificationDefTable oldNotification = dbManagement
	                .getNotificationDefById(notificationId);

			// Checks run in the order name, subject, path, and only the first blank field is
			// reported. For example, a blank subject and a blank path yield the prompt text, " :
			// ", and the "Temat" label.
			if (StringUtils.isBlank(notificationName)) {
				isChangeFormValid = false;
				message = MessageHelper.getMessage("Prosze_uzupelnic_nastepujace_pole") + " : " +
						MessageHelper.getMessage("Nazwa");
			} else if (StringUtils.isBlank(notificationSubject)) {
				isChangeFormValid = false;
				message = MessageHelper.getMessage("Prosze_uzupelnic_nastepujace_pole") + " : " +
						MessageHelper.getMessage("Temat");
			} else if (StringUtils.isBlank(notificationPath)) {
				isChangeFormValid = false;
				message = MessageHelper.getMessage("Prosze_uzupelnic_nastepujace_pole") + " : " +
						MessageHelper.getMessage("Sciezka_szablonu");
			}

	        // Built even when validation failed, so the audit still shows the attempted values.
	        NotificationDefTable notificationDefTable = new NotificationDefTable(
	                notificationName, notificationSubject, notificationPath,
	                notificationCondition, notificationVariable, notificationValue);

	        notificationDefTable.setRecipientPerformer(notificationForm.getRecipientPerformer());
	        notificationDefTable.setDontSendOnWeekends(notificationForm.getDontSendOnWeekends());
	        notificationDefTable.setDontSendOnHolidaysAndDaysOff(notificationForm.getDontSendOnHolidaysAndDaysOff());

	        // Long.parseLong throws NumberFormatException for a null or non-numeric id. The catch
	        // turns that into an error message and a failure audit.
	        notificationDefTable.setId(Long.parseLong(notificationId));

		    //fill parameters for audit
			params.put("procDefId", procTypeId);
			// Each entry joins the stored and submitted value, e.g. a name changed from "A" to "B"
			// is stored as "A > B".
			params.put("name", oldNotification.getName() + " > " + notificationName);
			params.put("subject", oldNotification.getSubject() + " > " + notificationSubject);
			params.put("path", oldNotification.getTemplatePath() + " > " + notificationPath);
			params.put("condition", oldNotification.getConditionType() + ";" + notificationCondition);
            // A null stored condition value is written as an empty string, so the entry reads " >
            // " followed by the new value.
            String oldConditionVal = oldNotification.getConditionVal() != null ? oldNotification.getConditionVal() : "";
			params.put("value",   oldConditionVal + " > " + notificationValue);
	        params.put("recipientPerformer",
	                oldNotification.getRecipientPerformer() + ";" +
	                notificationDefTable.getRecipientPerformer());
	        params.put("dontSendOnWeekends",
	                oldNotification.getDontSendOnWeekends() + ";" +
	                        notificationDefTable.getDontSendOnWeekends());
	        params.put("dontSendOnHolidaysAndDaysOff",
	                oldNotification.getDontSendOnHolidaysAndDaysOff() + ";" +
	                        notificationDefTable.getDontSendOnHolidaysAndDaysOff());

            // This is the only database write; an invalid form still goes on to reload the page
            // data below.
            if(isChangeFormValid) {
                dbManagement.changeNotificationDef(notificationDefTable);
            }

	        WorkflowProcess wp = SharkFunctions.getWorkflowProcessByDefId(procTypeId);
	        Activities activities = wp.getActivities();
	        ArrayList<String[]> alActi = new ArrayList<String[]>();
	        // Each activity becomes a two-element array of id and name for the page.
	        for (int i = 0; i < activities.size(); i++) {
	            Activity activity = (Activity) activities.get(i);

	            alActi.add(new String[] { activity.getId(), activity.getName() });
	        }

	        // A ShowVariablesAction instance is created just to reuse its variable lookup for this
	        // process.
	        ShowVariablesAction showVariablesAction = new ShowVariablesAction();
	        ArrayList<ActivityVariable> alVars = showVariablesAction
	                .GetVarablesForProcess(procTypeId);
	        ArrayList<NotificationInfo> alNotificationInfo =
	                ProcessEmailNotificatonAction.getNotificationInfo(procTypeId, wp);

	        request.setAttribute("alNotificationInfo", alNotificationInfo);
	        request.setAttribute("procTypeId", procTypeId);
	        request.setAttribute("activities", alActi);
	        request.setAttribute("variables", alVars);

	        builder.params(params);
            if(isChangeFormValid)
                request.setAttribute("audit", builder.buildSuccess());
            else
                request.setAttribute("audit", builder.buildFailure());
		}
    	catch(Exception e)
    	{
    		// The message becomes the exception text, or the exception's simple class name when
    		// the text is null. Page attributes not yet set in the try stay absent.
    		log.error(e.getMessage(),e);
    		isChangeFormValid = false;
    		message = StringUtils.defaultString(e.getMessage(), e.getClass().getSimpleName());
    		request.setAttribute("audit", builder.buildFailure());
    	}
        // Set on every path except the disconnect return, including after an exception.
        request.setAttribute("message", message);
        String messageType = isChangeFormValid ? "success" : "error";
        request.setAttribute("messageType", messageType);
        return mapping.findForward("processEmailNotification");
    }

}
