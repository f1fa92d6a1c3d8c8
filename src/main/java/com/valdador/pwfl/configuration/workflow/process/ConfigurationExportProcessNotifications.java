/*
 * Picks the notifications linked to one process and completes them for export. The links come from
 * the activity rows: their notification ids for this process form a set, and notifications whose
 * id string is in that set are kept. Each kept notification gets a rewritten template path, its
 * activity ids and its recipients, and the list is returned sorted by display value.
 */
package com.valdador.pwfl.configuration.workflow.process;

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
class ConfigurationExportProcessNotifications {

    public List<ConfigurationDtoProcessNotification> exportConfiguration(String processDefId, List<ConfigurationDtoProcessNotification> allProcessesNotifications, List<ConfigurationDtoProcessNotificationActivity> allProcessesNotificationsProcAct, List<ConfigurationDtoProcessNotificationRecipient> allProcessesNotificationsRecipients) {
        // A set, so a notification linked to several activities of the process is still kept only
        // once; ids are compared as strings, matching n.getId().toString() below.
        Set<String> processNotificationIds = allProcessesNotificationsProcAct.stream().filter(n -> n.getProcessDefId().equals(processDefId)).map(ConfigurationDtoProcessNotificationActivity::getNotificationDefId).collect(Collectors.toSet());
        List<ConfigurationDtoProcessNotification> processNotifications = allProcessesNotifications.stream().filter(n -> processNotificationIds.contains(n.getId().toString())).collect(Collectors.toList());

        // These are the objects from the passed list, kept by reference and changed in place
        // below, not copies.
        for (ConfigurationDtoProcessNotification notification : processNotifications) {
            String baseTemplatePath = notification.getTemplatePath().getValue();
            // Only the file name of the stored path is kept, placed under a per-process folder
            // after the home placeholder prefix; for example, a stored path templates/x/mail.html
            // on process P1 ends in processNotificationsTemplates/P1/mail.html.
            String templatePath = "{plusworkflow.home}/processNotificationsTemplates/" + processDefId + "/" + Paths.get(baseTemplatePath).getFileName();
            notification.setTemplatePath(new ConfigurationDtoEditableProperty(templatePath));
            // Activities are matched on the notification id and on the process, so only this
            // process's activities linked to that notification are included.
            notification.getActivities().setList(allProcessesNotificationsProcAct.stream().filter(npc -> npc.getProcessDefId().equals(processDefId) && npc.getNotificationDefId().equals(notification.getId().toString())).map(ConfigurationDtoProcessNotificationActivity::getActivityDefId).collect(Collectors.toList()));
            // Recipients are matched on the notification id alone, not on the process.
            notification.getRecipients().setList(allProcessesNotificationsRecipients.stream().filter(nr -> nr.getNotificationdefid().equals(notification.getId().toString())).collect(Collectors.toList()));
        }
        // Sorted by metadata display value, so the order does not depend on the order the
        // notification definitions were read.
        return processNotifications.stream().sorted(Comparator.comparing(v -> v.getMetadata().getDisplayValue())).collect(Collectors.toList());
    }

}
