/*
 * Generic editable data access for notification definitions keyed by Long ids.
 */
package com.valdador.pwfl.notification;

import com.valdador.pwfl.support.EditableDao;

public interface NotificationDefDao extends EditableDao<NotificationDefTable, Long>
{
}
