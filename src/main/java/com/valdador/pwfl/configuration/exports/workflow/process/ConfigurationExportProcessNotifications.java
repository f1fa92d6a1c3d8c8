/*
 * Builds the notification export for one process. It finds which notifications this process's
 * activities use, rewrites each one's template path into a per-process folder, attaches the
 * activity ids and recipients, and sorts the result. The notification DTOs are the caller's own
 * objects, not copies, so every setter here changes state shared with later calls for other
 * processes.
 */
package com.valdador.pwfl.configuration.exports.workflow.process;

import com.valdador.pwfl.configuration.dto.ConfigurationDtoEditableProperty;
import com.valdador.pwfl.configuration.dto.workflow.process.ConfigurationDtoProcessNotification;
import com.valdador.pwfl.configuration.dto.workflow.process.ConfigurationDtoProcessNotificationActivity;
import com.valdador.pwfl.configuration.dto.workflow.process.ConfigurationDtoProcessNotificationRecipient;

import java.nio.file.Paths;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.stereotype.Component;

@Component
public class ConfigurationExportProcessNotifications {

	public List<ConfigurationDtoProcessNotification> exportConfiguration(
			String processDefId, 
			List<ConfigurationDtoProcessNotification> allProcessesNotifications,
			List<ConfigurationDtoProcessNotificationActivity> allProcessesNotificationsProcAct,
			List<ConfigurationDtoProcessNotificationRecipient> allProcessesNotificationsRecipients
		) {
		
		// Collects the ids of notifications used by any activity of this process. The set drops
		// repeats when one notification serves several activities.
		Set<String> processNotificationIds = allProcessesNotificationsProcAct.stream()
			.filter(n -> n.getProcessDefId().equals(processDefId))
			.map(ConfigurationDtoProcessNotificationActivity::getNotificationDefId)
			.collect(Collectors.toSet());
		
		// Notification ids are compared in string form, matching the string ids held in the
		// activity links.
		List<ConfigurationDtoProcessNotification> processNotifications = allProcessesNotifications.stream()
				.filter(n -> processNotificationIds.contains(n.getId().toString()))
				.collect(Collectors.toList());
		
		for(ConfigurationDtoProcessNotification notification : processNotifications) {
			// Only the file name of the stored path is kept and placed under the process's folder.
			// For example, a stored path ending in templates/mail.html for process order becomes
			// the placeholder root followed by processNotificationsTemplates/order/mail.html.
			String baseTemplatePath = notification.getTemplatePath().getValue();
			String templatePath = "{plusworkflow.home}/processNotificationsTemplates/"
					+ processDefId 
					+ "/" 
					+ Paths.get(baseTemplatePath).getFileName();
			notification.setTemplatePath(new ConfigurationDtoEditableProperty(templatePath));
			
			// Activities are matched by notification id and by process, so only activities of this
			// process that use the notification are included.
			notification.getActivities().setList(
					allProcessesNotificationsProcAct.stream()
							.filter(npc -> npc.getProcessDefId().equals(processDefId))
							.filter(npc -> npc.getNotificationDefId().equals(notification.getId().toString()))
							.map(ConfigurationDtoProcessNotificationActivity::getActivityDefId)
							.collect(Collectors.toList())
			);
			
			// Recipients are matched by notification id only, so a notification used by several
			// processes gets the same recipients in each.
			notification.getRecipients().setList(
					allProcessesNotificationsRecipients.stream()
							.filter(nr -> nr.getNotificationdefid().equals(notification.getId().toString()))
							.collect(Collectors.toList())
			);
		}
			
		// Sorted by display value in natural, case-sensitive order, like the process list.
		return processNotifications.stream()
				.sorted(Comparator.comparing(v -> v.getMetadata().getDisplayValue()))
				.collect(Collectors.toList());
	}
}
