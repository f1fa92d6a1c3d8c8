/*
 * Imports the notification definitions of one process, with each notification's activity bindings
 * and recipients, through the current Hibernate session. Notifications already bound to the
 * process are found by filtering the preloaded bindings by process id and joining them to the
 * preloaded definitions; they are then matched to DTOs by name. Outside override mode a match is
 * skipped. In override mode it is updated, and its bindings and recipients are replaced where the
 * DTO selects those sections. A DTO with no match is saved as a new definition and then gets its
 * bindings and recipients. The method carries no transaction annotation, so its writes run in
 * whatever session is current for the calling context.
 */
package com.valdador.pwfl.configuration.workflow.process;

import com.valdador.pwfl.configuration.audit.ConfigurationTransferAudit;
import com.valdador.pwfl.configuration.dto.workflow.process.ConfigurationDtoProcess;
import com.valdador.pwfl.configuration.dto.workflow.process.ConfigurationDtoProcessNotification;
import com.valdador.pwfl.configuration.dto.workflow.process.ConfigurationDtoProcessNotificationActivitiesContainer;
import com.valdador.pwfl.configuration.dto.workflow.process.ConfigurationDtoProcessNotificationRecipient;
import com.valdador.pwfl.configuration.dto.workflow.process.ConfigurationDtoProcessNotificationRecipientsContainer;
import com.valdador.pwfl.notification.NotificationDefTable;
import com.valdador.pwfl.notification.NotificationProcActTable;
import com.valdador.pwfl.notification.NotificationRecipientTable;

import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections.CollectionUtils;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Slf4j
@Component
class ConfigurationImportProcessNotifications {

    @Autowired
    private SessionFactory sessionFactory;

    public void importConfiguration(ConfigurationDtoProcess processDto,
                                    List<NotificationDefTable> allProcessesNotificationsInBase,
                                    List<NotificationProcActTable> allProcessesNotificationsProcActInBase,
                                    List<NotificationRecipientTable> allProcessesNotificationsRecipientsInBase,
                                    ConfigurationTransferAudit importAudit,
                                    boolean isOverrideMode) {
        if (processDto.getNotifications() == null || !processDto.getNotifications().getMetadata().isSelected()) {
            return;
        }

        if (CollectionUtils.isEmpty(processDto.getNotifications().getList())) {
            return;
        }

        // Binding rows store the definition id as a string, so it is parsed to a Long to compare
        // with definition ids; a non-numeric value throws NumberFormatException. A definition
        // bound to several activities appears several times here, which does not change the
        // contains test below.
        List<Long> processNotsDefsIdsInBase = allProcessesNotificationsProcActInBase.stream()
                .filter(p -> p.getProcessDefId().equals(processDto.getProcessDefId()))
                .map(p -> Long.parseLong(p.getNotificationDefId()))
                .collect(Collectors.toList());

        List<NotificationDefTable> processNotsInBase = allProcessesNotificationsInBase.stream()
                .filter(p -> processNotsDefsIdsInBase.contains(p.getId()))
                .collect(Collectors.toList());

        for (ConfigurationDtoProcessNotification notDto : processDto.getNotifications().getList()) {
            // The DTO is converted before matching, so the comparison and any update use the same
            // values that a new save would.
            NotificationDefTable notification = ConfigurationDtoProcessNotificationConverter.convertToEntity(notDto);

            Optional<NotificationDefTable> notInBase = processNotsInBase.stream()
                    .filter(n -> n.getName().equals(notification.getName()))
                    .findAny();

            if (notInBase.isPresent()) {
                if (isOverrideMode) {
                    NotificationDefTable existingNotification = notInBase.get();

                    // Only these attributes are copied. The name is not, as it is the match key.
                    // The stored definition keeps its id, so bindings that refer to it stay
                    // linked.
                    existingNotification.setSubject(notification.getSubject());
                    existingNotification.setConditionType(notification.getConditionType());
                    existingNotification.setConditionVarName(notification.getConditionVarName());
                    existingNotification.setConditionVal(notification.getConditionVal());
                    existingNotification.setRecipientPerformer(notification.getRecipientPerformer());
                    existingNotification.setDontSendOnWeekends(notification.getDontSendOnWeekends());
                    existingNotification.setDontSendOnHolidaysAndDaysOff(notification.getDontSendOnHolidaysAndDaysOff());

                    getCurrentSession().update(existingNotification);

                    // Old links and recipients are removed before the new ones are written, so the
                    // import replaces them entirely; an unselected or absent section keeps them.
                    if (notDto.getActivities() != null && notDto.getActivities().getMetadata().isSelected()) {
                        // This deletes every preloaded binding with this definition id across all
                        // processes, because the filter is on definition id only.
                        deleteNotificationProcAct(existingNotification.getId(), allProcessesNotificationsProcActInBase);
                    }
                    if (notDto.getRecipients() != null && notDto.getRecipients().getMetadata().isSelected()) {
                        deleteNotificationRecipient(existingNotification.getId(), allProcessesNotificationsRecipientsInBase);
                    }

                    // These helpers are called even when a section was not selected; they then
                    // return without writing, which matches the old rows being kept above.
                    importNotificationProcessActivities(processDto.getProcessDefId(), existingNotification.getId(), notDto.getActivities());
                    importNotificationRecipients(existingNotification.getId(), notDto.getRecipients());

                    log.trace("[CONFIG TRANSFER] Notification {} in process {} updated", notDto.getName(), processDto.getProcessDefId());
                    importAudit.addElement(ConfigurationTransferAudit.ElementType.PROCESSES_NOTIFICATIONS, processDto.getProcessDefId());
                }
                continue;
            }

            // Saving first gives the definition the id that the bindings and recipients below
            // store as a string.
            getCurrentSession().save(notification);
            importNotificationProcessActivities(processDto.getProcessDefId(), notification.getId(), notDto.getActivities());
            importNotificationRecipients(notification.getId(), notDto.getRecipients());
            log.trace("[CONFIG TRANSFER] Notification {} in process {} created", notDto.getName(), processDto.getProcessDefId());
            importAudit.addElement(ConfigurationTransferAudit.ElementType.PROCESSES_NOTIFICATIONS, processDto.getProcessDefId());
        }
    }

    private void importNotificationRecipients(Long notificationDefId, ConfigurationDtoProcessNotificationRecipientsContainer recipients) {
        // Absent, unselected and empty sections all write nothing. So in override mode, a selected
        // empty section leaves the notification with no recipients once the old ones are deleted.
        if (recipients == null || !recipients.getMetadata().isSelected()) {
            return;
        }
        if (CollectionUtils.isEmpty(recipients.getList())) {
            return;
        }

        for (ConfigurationDtoProcessNotificationRecipient recipientDto : recipients.getList()) {
            NotificationRecipientTable notificationRecipient = ConfigurationDtoProcessNotificationRecipientConverter.convertToEntity(recipientDto);
            notificationRecipient.setNotificationDefId(String.valueOf(notificationDefId));

            getCurrentSession().save(notificationRecipient);
        }
    }

    private void importNotificationProcessActivities(String process, Long notificationDefId, ConfigurationDtoProcessNotificationActivitiesContainer activities) {
        if (activities == null || !activities.getMetadata().isSelected()) {
            return;
        }

        // Example: activities a1 and a2 give two rows for the process. A selected section with an
        // empty or null list takes the else branch and writes a single row with no activity id.
        if (CollectionUtils.isNotEmpty(activities.getList())) {
            for (String activity : activities.getList()) {
                NotificationProcActTable procAct = new NotificationProcActTable();
                procAct.setNotificationDefId(String.valueOf(notificationDefId));
                procAct.setProcessDefId(process);
                procAct.setActivityDefId(activity);

                getCurrentSession().save(procAct);
            }
        } else {
            // no activities selected: bind the notification to the whole process
            NotificationProcActTable procAct = new NotificationProcActTable();
            procAct.setNotificationDefId(String.valueOf(notificationDefId));
            procAct.setProcessDefId(process);

            getCurrentSession().save(procAct);
        }
    }

    private void deleteNotificationProcAct(Long notificationDefId,
                                           List<NotificationProcActTable> allProcessesNotificationsProcActInBase) {
        // Stored ids are strings, so the Long is turned into its decimal form to match the stored
        // value.
        for (NotificationProcActTable procAct : allProcessesNotificationsProcActInBase) {
            if (procAct.getNotificationDefId().equals(notificationDefId.toString())) {
                getCurrentSession().delete(procAct);
            }
        }
    }

    private void deleteNotificationRecipient(Long notificationDefId,
                                             List<NotificationRecipientTable> allProcessesNotificationsRecipientsInBase) {
        // This works on the preloaded list, so recipients that were not in it at load time are not
        // deleted.
        for (NotificationRecipientTable recipient : allProcessesNotificationsRecipientsInBase) {
            if (recipient.getNotificationDefId().equals(notificationDefId.toString())) {
                getCurrentSession().delete(recipient);
            }
        }
    }

    /**
     * Returns the session bound to the current context by the SessionFactory; every save, update
     * and delete in this class goes through it.
     */
    private Session getCurrentSession() {
        return sessionFactory.getCurrentSession();
    }

}
