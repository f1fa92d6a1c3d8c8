/*
 * Builds, for one process definition, the list of its e-mail notifications, each paired with the
 * display names of the activities that trigger it. Notification definitions come from the
 * notification service bean in the Spring context. Each activity name is looked up in the given
 * workflow process definition, and the raw activity definition id is used when no name is found.
 */
package com.talrarex.struts.action;

import com.talrarex.util.NotificationInfo;
import com.valdador.pwfl.administration.processNotifications.ProcessEmailNotification;
import com.valdador.pwfl.administration.processNotifications.ProcessEmailNotificationActivity;
import com.valdador.pwfl.administration.processNotifications.ProcessEmailNotificationService;
import com.valdador.pwfl.util.SpringContext;

import java.util.ArrayList;
import java.util.List;

import org.apache.struts.action.Action;
import org.enhydra.shark.xpdl.elements.Activity;
import org.enhydra.shark.xpdl.elements.WorkflowProcess;

/**
 * Powiadomienia e-mail procesu.
 */
public class ProcessEmailNotificatonAction extends Action
{
	/**
	 * Powiadomienia zdefiniowane dla procesu, kazde z nazwami zadan (z definicji procesu), ktore je
	 * wyzwalaja; zadanie nieobecne w definicji jest podane swoim id.
	 */
	public static ArrayList<NotificationInfo> getNotificationInfo(String procDefId, WorkflowProcess wp)
	{
		ArrayList<NotificationInfo> alNotificationInfo = new ArrayList<NotificationInfo>();
		for (ProcessEmailNotification notification : SpringContext.getBean(ProcessEmailNotificationService.class)
				.getNotificationDefs(procDefId))
		{
			List<String> activityNames = new ArrayList<String>();
			for (ProcessEmailNotificationActivity activity : notification.getActivityList())
			{
				// A null process definition is allowed. Every activity then shows its id, just as
				// an id missing from the definition does.
				Activity definition = wp != null ? wp.getActivity(activity.getActivityDefId()) : null;
				activityNames.add(definition != null ? definition.getName() : activity.getActivityDefId());
			}
			alNotificationInfo.add(new NotificationInfo(notification, activityNames));
		}
		return alNotificationInfo;
	}
}
