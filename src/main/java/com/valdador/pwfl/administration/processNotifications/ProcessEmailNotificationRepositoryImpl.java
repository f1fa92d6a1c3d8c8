/*
 * Maps process email notifications to and from three kinds of rows: one definition row, plus
 * recipient rows and process-activity rows. The child rows point to the definition through its id
 * written as a string. Reads start from the process-activity rows, because they are the only link
 * between a process and its definitions; the matching definitions, recipients and activities are
 * then batch-loaded and assembled through toNotification. Writes store the definition's scalar
 * fields, then replace every child row: existing children are deleted and the aggregate's lists
 * are inserted again. Deleting removes the children before the definition.
 */
package com.valdador.pwfl.administration.processNotifications;

import com.valdador.pwfl.notification.NotificationDefDao;
import com.valdador.pwfl.notification.NotificationDefTable;
import com.valdador.pwfl.notification.NotificationProcActDao;
import com.valdador.pwfl.notification.NotificationProcActTable;
import com.valdador.pwfl.notification.NotificationRecipientDao;
import com.valdador.pwfl.notification.NotificationRecipientTable;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Restrictions;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@Repository
@RequiredArgsConstructor(onConstructor = @__(@Autowired))
public class ProcessEmailNotificationRepositoryImpl implements ProcessEmailNotificationRepository {

    private final NotificationDefDao notificationDefDao;
    private final NotificationProcActDao notificationProcActDao;
    private final NotificationRecipientDao notificationRecipientDao;

    @Override
    public List<ProcessEmailNotification> findByProcessDefId(String processDefId) {
        // Definition ids come back as strings. Each one must parse as a decimal long below, or
        // Long.valueOf throws NumberFormatException.
        List<String> notificationDefIds = notificationProcActDao.findNotificationDefIdsByProcessDefId(processDefId);
        // Returning early avoids an IN restriction with an empty list, and it also skips the two
        // child lookups in assembleAggregates.
        if (notificationDefIds.isEmpty()) {
            return List.of();
        }
        List<Long> ids = notificationDefIds.stream().map(Long::valueOf).collect(Collectors.toList());
        DetachedCriteria criteria = DetachedCriteria.forClass(NotificationDefTable.class);
        criteria.add(Restrictions.in("id", ids));
        // Definitions come back in whatever order the criteria query yields, not in the order of
        // the ids. Ids with no definition row are simply absent from the result.
        List<NotificationDefTable> definitions = notificationDefDao.findByCriteria(criteria);
        // The original string ids are passed on rather than the parsed longs, because the child
        // tables store the definition id as a string.
        return assembleAggregates(definitions, notificationDefIds, processDefId);
    }

    @Override
    public Optional<ProcessEmailNotification> findById(Long notificationDefId) {
        // A missing definition gives an empty Optional rather than an exception; the service turns
        // that into an error.
        NotificationDefTable definition = notificationDefDao.get(notificationDefId);
        if (definition == null) {
            return Optional.empty();
        }
        List<NotificationProcActTable> processActivities = notificationProcActDao.findByNotificationDefId(String.valueOf(notificationDefId));
        // The process id is not stored on the definition, so it is taken from the first
        // process-activity row with a non-blank processDefId. With no such row it stays null.
        String processDefId = processActivities.stream()
                .map(NotificationProcActTable::getProcessDefId)
                .filter(StringUtils::isNotBlank)
                .findFirst()
                .orElse(null);
        // The process-only link row has no activity id, so toActivities drops it even though it is
        // passed in here.
        return Optional.of(toNotification(
                definition,
                notificationRecipientDao.findByNotificationDefId(String.valueOf(notificationDefId)),
                processActivities,
                processDefId));
    }

    @Override
    public ProcessEmailNotification save(ProcessEmailNotification notification) {
        // A detached definition is built first, and its id decides between the insert path and the
        // update path.
        NotificationDefTable definition = toDefinition(notification);

        // Insert path: the generated id is copied to both the entity and the aggregate, because
        // persistChildren reads the id from the aggregate to link the child rows.
        if (definition.getId() == null) {
            Long id = notificationDefDao.save(definition);
            definition.setId(id);
            notification.setId(id);
            persistChildren(notification);
            return notification;
        }

        // Update path: the scalars are copied onto the definition loaded by id, not onto the
        // detached copy. No explicit update call follows, so the changes are written only through
        // the session that loaded it.
        NotificationDefTable managedDefinition = notificationDefDao.get(definition.getId());
        copyScalarsToDefinition(notification, managedDefinition);
        notification.setId(managedDefinition.getId());
        // Children are replaced, not merged. Every existing recipient and process-activity row for
        // the id is deleted before the aggregate's lists are inserted, so a recipient list missing
        // from the input ends up empty in storage.
        deleteChildren(String.valueOf(managedDefinition.getId()));
        persistChildren(notification);
        return notification;
    }

    @Override
    public void delete(Long notificationDefId) {
        // Child rows are removed first, whether or not the definition exists. An unknown id
        // therefore deletes nothing else and raises no error.
        deleteChildren(String.valueOf(notificationDefId));
        NotificationDefTable definition = notificationDefDao.get(notificationDefId);
        if (definition != null) {
            notificationDefDao.delete(definition);
        }
    }

    private List<ProcessEmailNotification> assembleAggregates(List<NotificationDefTable> definitions,
                                                              List<String> notificationDefIds,
                                                              String processDefId) {
        // Recipients and process-activity rows for all definitions are fetched in two batched
        // queries and grouped by their string definition id, instead of one query per definition.
        Map<String, List<NotificationRecipientTable>> recipientsByDefId = notificationRecipientDao
                .findByNotificationDefIds(notificationDefIds)
                .stream()
                .collect(Collectors.groupingBy(NotificationRecipientTable::getNotificationDefId));
        Map<String, List<NotificationProcActTable>> processActivitiesByDefId = notificationProcActDao
                .findByNotificationDefIds(notificationDefIds)
                .stream()
                .collect(Collectors.groupingBy(NotificationProcActTable::getNotificationDefId));

        List<ProcessEmailNotification> notifications = new ArrayList<>();
        for (NotificationDefTable definition : definitions) {
            // Lookup keys use String.valueOf of the numeric id. Child rows therefore match only
            // when their stored id is the plain decimal form: 42 matches "42" but not "042".
            String notificationDefId = String.valueOf(definition.getId());
            // Definitions without children get empty lists instead of null. Every result carries
            // the caller's processDefId rather than one read from its own rows.
            notifications.add(toNotification(
                    definition,
                    recipientsByDefId.getOrDefault(notificationDefId, List.of()),
                    processActivitiesByDefId.getOrDefault(notificationDefId, List.of()),
                    processDefId));
        }
        return notifications;
    }

    private ProcessEmailNotification toNotification(NotificationDefTable definition,
                                                    List<NotificationRecipientTable> recipients,
                                                    List<NotificationProcActTable> processActivities,
                                                    String processDefId) {
        // conditionVal on the row becomes conditionValue on the aggregate; copyScalarsToDefinition
        // maps it back the other way.
        return ProcessEmailNotification.builder()
                .id(definition.getId())
                .processDefId(processDefId)
                .name(definition.getName())
                .subject(definition.getSubject())
                .templatePath(definition.getTemplatePath())
                .conditionType(definition.getConditionType())
                .conditionValue(definition.getConditionVal())
                .conditionVarName(definition.getConditionVarName())
                .recipientPerformer(definition.getRecipientPerformer())
                .dontSendOnWeekends(definition.getDontSendOnWeekends())
                .dontSendOnHolidaysAndDaysOff(definition.getDontSendOnHolidaysAndDaysOff())
                .recipientList(toRecipients(recipients))
                .activityList(toActivities(processActivities))
                .build();
    }

    private List<ProcessEmailNotificationRecipient> toRecipients(List<NotificationRecipientTable> recipients) {
        return recipients.stream()
                .map(recipient -> ProcessEmailNotificationRecipient.builder()
                        .recipientType(recipient.getRecipientType())
                        .recipientVal(recipient.getRecipientVal())
                        .recipientExcluded(recipient.getRecipientExcluded())
                        .build())
                .collect(Collectors.toList());
    }

    private List<ProcessEmailNotificationActivity> toActivities(List<NotificationProcActTable> processActivities) {
        // Rows with a blank activityDefId are the process-only links written by persistChildren.
        // Filtering them out keeps that link from showing up as an activity.
        return processActivities.stream()
                .filter(processActivity -> StringUtils.isNotBlank(processActivity.getActivityDefId()))
                .map(processActivity -> ProcessEmailNotificationActivity.builder()
                        .activityDefId(processActivity.getActivityDefId())
                        .build())
                .collect(Collectors.toList());
    }

    /**
     * Used only by save. The scalar copy is shared with the update path, so both paths apply the
     * same defaults.
     */
    private NotificationDefTable toDefinition(ProcessEmailNotification notification) {
        NotificationDefTable definition = new NotificationDefTable();
        definition.setId(notification.getId());
        copyScalarsToDefinition(notification, definition);
        return definition;
    }

    private void copyScalarsToDefinition(ProcessEmailNotification notification, NotificationDefTable definition) {
        definition.setName(notification.getName());
        definition.setSubject(notification.getSubject());
        definition.setTemplatePath(notification.getTemplatePath());
        definition.setConditionType(notification.getConditionType());
        definition.setConditionVal(notification.getConditionValue());
        definition.setConditionVarName(notification.getConditionVarName());
        // A null recipientPerformer is stored as false.
        definition.setRecipientPerformer(BooleanUtils.isTrue(notification.getRecipientPerformer()));
        // The two sending restrictions default the other way, so only an explicit FALSE turns them
        // off: null gives true, TRUE gives true and FALSE gives false.
        definition.setDontSendOnWeekends(notification.getDontSendOnWeekends() == null || notification.getDontSendOnWeekends());
        definition.setDontSendOnHolidaysAndDaysOff(notification.getDontSendOnHolidaysAndDaysOff() == null || notification.getDontSendOnHolidaysAndDaysOff());
    }

    private void persistChildren(ProcessEmailNotification notification) {
        // Children store the definition id as a string, matching the lookups in the read paths.
        String notificationDefId = String.valueOf(notification.getId());
        String processDefId = notification.getProcessDefId();

        if (notification.getRecipientList() != null) {
            for (ProcessEmailNotificationRecipient recipient : notification.getRecipientList()) {
                NotificationRecipientTable recipientEntity = new NotificationRecipientTable();
                recipientEntity.setNotificationDefId(notificationDefId);
                recipientEntity.setRecipientType(recipient.getRecipientType());
                // A null recipient value is stored as an empty string, and a blank excluded flag
                // as the text "false". Recipient types are stored as given.
                recipientEntity.setRecipientVal(StringUtils.defaultString(recipient.getRecipientVal()));
                recipientEntity.setRecipientExcluded(StringUtils.defaultIfBlank(recipient.getRecipientExcluded(), Boolean.FALSE.toString()));
                notificationRecipientDao.save(recipientEntity);
            }
        }

        List<ProcessEmailNotificationActivity> activities = notification.getActivityList();
        boolean savedActivity = false;
        if (activities != null) {
            for (ProcessEmailNotificationActivity activity : activities) {
                // Null entries and blank activity ids are skipped, so they neither create rows nor
                // count toward savedActivity.
                if (activity == null || StringUtils.isBlank(activity.getActivityDefId())) {
                    continue;
                }
                NotificationProcActTable processActivity = new NotificationProcActTable();
                processActivity.setNotificationDefId(notificationDefId);
                processActivity.setProcessDefId(processDefId);
                processActivity.setActivityDefId(activity.getActivityDefId());
                notificationProcActDao.save(processActivity);
                savedActivity = true;
            }
        }

        // Without any activity, a process-only row still links the notification to its process
        if (!savedActivity) {
            // This row has no activityDefId. For example, an activity list of [null, " "] or a
            // null list yields exactly this one row, which findByProcessDefId relies on to find
            // the notification.
            NotificationProcActTable processActivity = new NotificationProcActTable();
            processActivity.setNotificationDefId(notificationDefId);
            processActivity.setProcessDefId(processDefId);
            notificationProcActDao.save(processActivity);
        }
    }

    /**
     * Only child rows are deleted here; the definition row is left to the caller.
     */
    private void deleteChildren(String notificationDefId) {
        notificationRecipientDao.deleteByNotificationDefId(notificationDefId);
        notificationProcActDao.deleteByNotificationDefId(notificationDefId);
    }
}
