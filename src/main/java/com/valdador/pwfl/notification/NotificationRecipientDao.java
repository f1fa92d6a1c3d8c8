/*
 * Recipient data access: recipients tied to a resource id and type, lookups by one or many string
 * definition ids, and deletion by definition id.
 */
package com.valdador.pwfl.notification;

import com.valdador.pwfl.support.EditableDao;

import java.util.Collection;
import java.util.List;

public interface NotificationRecipientDao extends EditableDao<NotificationRecipientTable, Long>
{

    List<NotificationRecipientTable> getRecipientsForResource(String resourcId, String resourceType);
    List<NotificationRecipientTable> findByNotificationDefIds(Collection<String> notificationDefIds);

    List<NotificationRecipientTable> findByNotificationDefId(String notificationDefId);

    void deleteByNotificationDefId(String notificationDefId);

}
