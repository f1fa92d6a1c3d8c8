/*
 * Imports notification definitions for one process through the Hibernate session bound to the
 * current transaction. The definitions that already belong to the process are found indirectly:
 * the activity link rows of the process give definition ids, and those ids select definitions from
 * the preloaded list. An imported notification whose name matches one of those definitions is not
 * saved again. Any other notification is saved, and its activity links and recipients are then
 * written with its new id. No method here is transactional, so the code relies on the caller's
 * transaction for the session.
 */
package com.valdador.pwfl.configuration.imports.workflow.process;

import com.valdador.pwfl.notification.NotificationDefTable;
import com.valdador.pwfl.notification.NotificationProcActTable;
import com.valdador.pwfl.notification.NotificationRecipientTable;
import com.valdador.pwfl.configuration.audit.ConfigurationTransferAudit;
import com.valdador.pwfl.configuration.workflow.process.ConfigurationDtoProcessNotificationConverter;
import com.valdador.pwfl.configuration.workflow.process.ConfigurationDtoProcessNotificationRecipientConverter;
import com.valdador.pwfl.configuration.dto.workflow.process.ConfigurationDtoProcess;
import com.valdador.pwfl.configuration.dto.workflow.process.ConfigurationDtoProcessNotification;
import com.valdador.pwfl.configuration.dto.workflow.process.ConfigurationDtoProcessNotificationActivitiesContainer;
import com.valdador.pwfl.configuration.dto.workflow.process.ConfigurationDtoProcessNotificationRecipient;
import com.valdador.pwfl.configuration.dto.workflow.process.ConfigurationDtoProcessNotificationRecipientsContainer;

import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ConfigurationImportProcessNotifications {

    @Autowired
    private SessionFactory sessionFactory;

    public void importConfiguration(ConfigurationDtoProcess processDto, List<NotificationDefTable> allProcessesNotificationsInBase,
                                    List<NotificationProcActTable> allProcessesNotificationsProcActInBase,
                                    List<NotificationRecipientTable> allProcessesNotificationsRecipientsInBase,
                                    ConfigurationTransferAudit importAudit) {
        // A null, unselected or empty notification section leaves everything as stored.
        if (processDto.getNotifications() != null && processDto.getNotifications().getMetadata().isSelected() &&
                CollectionUtils.isNotEmpty(processDto.getNotifications().getList())) {

            // Link rows hold the definition id as a string, so it is parsed to Long for the
            // comparison, and a non-numeric value throws NumberFormatException. For example, link
            // rows (P1, "7"), (P2, "9") and (P1, "12") give [7, 12] for process P1.
            List<Long> processNotsDefsIdsInBase = allProcessesNotificationsProcActInBase.stream()
                    .filter(p -> p.getProcessDefId().equals(processDto.getProcessDefId()))
                    .map(p -> Long.parseLong(p.getNotificationDefId())).collect(Collectors.toList());
            // A definition linked to the process through several activities appears here only
            // once, because this filters the definition list rather than the links.
            List<NotificationDefTable> processNotsInBase = allProcessesNotificationsInBase.stream()
                    .filter(p -> processNotsDefsIdsInBase.contains(p.getId())).collect(Collectors.toList());

            for (ConfigurationDtoProcessNotification notDto : processDto.getNotifications().getList()) {
                // Conversion comes before the lookup because the match uses the converted entity's
                // name.
                NotificationDefTable notification = ConfigurationDtoProcessNotificationConverter.convertToEntity(notDto);

                Optional<NotificationDefTable> notInBase = processNotsInBase.stream()
                        .filter(n -> n.getName().equals(notification.getName())).findAny();

                // A notification of this process with the same name is neither saved again nor
                // counted in the audit.
                if (notInBase.isPresent()) {
                    // TODO: I don't know what should we do in this case
                    notDto.getMetadata().setCanBeOverride(false);
                    if (notDto.getMetadata().isCanBeOverride()) {
                        notInBase.get().setSubject(notification.getSubject());
                        notInBase.get().setConditionType(notification.getConditionType());
                        notInBase.get().setConditionVarName(notification.getConditionVarName());
                        notInBase.get().setConditionVal(notification.getConditionVal());
                        notInBase.get().setRecipientPerformer(notification.getRecipientPerformer());

                        getCurrentSession().update(notInBase.get());

                        deleteNotificationProcAct(notInBase.get().getId(), allProcessesNotificationsProcActInBase);
                        deleteNotificationRecipient(notInBase.get().getId(), allProcessesNotificationsRecipientsInBase);

                        notification.setId(notInBase.get().getId());

                        importNotificationProcessActivities(processDto.getProcessDefId(), notification.getId(), notDto.getActivities());
                        importNotificationRecipients(notification.getId(), notDto.getRecipients());
                    }
                } else {
                    // Saving first lets Hibernate assign the identifier, which the link and
                    // recipient rows below store as their definition id.
                    getCurrentSession().save(notification);

                    importNotificationProcessActivities(processDto.getProcessDefId(), notification.getId(), notDto.getActivities());
                    importNotificationRecipients(notification.getId(), notDto.getRecipients());
                    // One audit entry is added per newly saved notification.
                    importAudit.addElement(ConfigurationTransferAudit.ElementType.PROCESSES_NOTIFICATIONS, processDto.getProcessDefId());
                }
            }
        }
    }

    /**
     * Each recipient row stores the definition id as a string, as the link rows do. A null,
     * unselected or empty container writes no recipients.
     */
    private void importNotificationRecipients(Long notificationDefId, ConfigurationDtoProcessNotificationRecipientsContainer recipients) {
        if (recipients != null && recipients.getMetadata().isSelected() && CollectionUtils.isNotEmpty(recipients.getList())) {
            for (ConfigurationDtoProcessNotificationRecipient recipientDto : recipients.getList()) {
                NotificationRecipientTable notificationRecipient = ConfigurationDtoProcessNotificationRecipientConverter.convertToEntity(recipientDto);
                notificationRecipient.setNotificationDefId(String.valueOf(notificationDefId));
                getCurrentSession().save(notificationRecipient);
            }
        }
    }

    /**
     * Writes one link row per activity id, so ["A1", "A2"] gives two rows. A selected container
     * with an empty or null list still writes one row holding only the process and definition ids.
     * A null or unselected container writes no row, and a notification without a link row is not
     * found by the process lookup in importConfiguration on a later import.
     */
    private void importNotificationProcessActivities(String process, Long notificationDefId, ConfigurationDtoProcessNotificationActivitiesContainer activities) {
        if (activities != null && activities.getMetadata().isSelected()) {
            if (CollectionUtils.isNotEmpty(activities.getList())) {
                for (String activity : activities.getList()) {
                    NotificationProcActTable procAct = new NotificationProcActTable();
                    procAct.setNotificationDefId(String.valueOf(notificationDefId));
                    procAct.setProcessDefId(process);
                    procAct.setActivityDefId(activity);
                    getCurrentSession().save(procAct);
                }
            } else {
                NotificationProcActTable procAct = new NotificationProcActTable();
                procAct.setNotificationDefId(String.valueOf(notificationDefId));
                procAct.setProcessDefId(process);
                getCurrentSession().save(procAct);
            }
        }
    }

    /**
     * Matches on the definition id alone, so that definition's links for every process in the list
     * are deleted. Rows not in the preloaded list are not touched.
     */
    private void deleteNotificationProcAct(Long notificationDefId, List<NotificationProcActTable> allProcessesNotificationsProcActInBase) {
        for (NotificationProcActTable procAct : allProcessesNotificationsProcActInBase) {
            if (procAct.getNotificationDefId().equals(notificationDefId.toString())) {
                getCurrentSession().delete(procAct);
            }
        }
    }

    /**
     * Removes only those recipients in the preloaded list whose definition id string equals the
     * given id.
     */
    private void deleteNotificationRecipient(Long notificationDefId, List<NotificationRecipientTable> allProcessesNotificationsRecipientsInBase) {
        for (NotificationRecipientTable recipient : allProcessesNotificationsRecipientsInBase) {
            if (recipient.getNotificationDefId().equals(notificationDefId.toString())) {
                getCurrentSession().delete(recipient);
            }
        }
    }

    /**
     * Returns the session bound to the current transaction, so every save, update and delete here
     * depends on the caller having one active.
     */
    private Session getCurrentSession() {
        return sessionFactory.getCurrentSession();
    }
}
