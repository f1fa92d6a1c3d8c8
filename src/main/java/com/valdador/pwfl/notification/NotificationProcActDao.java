/*
 * Data access for links between notification definitions and process activities, keyed by string
 * definition id, plus definition ids per process.
 */
package com.valdador.pwfl.notification;

import com.valdador.pwfl.support.EditableDao;

import java.util.Collection;
import java.util.List;

public interface NotificationProcActDao extends EditableDao<NotificationProcActTable, Long>
{

    List<String> findNotificationDefIdsByProcessDefId(String processDefId);

    List<NotificationProcActTable> findByNotificationDefIds(Collection<String> notificationDefIds);

    List<NotificationProcActTable> findByNotificationDefId(String notificationDefId);

    void deleteByNotificationDefId(String notificationDefId);
}
