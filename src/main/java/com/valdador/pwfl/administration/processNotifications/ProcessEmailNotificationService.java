/*
 * Service contract for listing, loading, saving and deleting a process's email notification
 * definitions, and for listing the activities a notification can target.
 */
package com.valdador.pwfl.administration.processNotifications;

import com.valdador.pwfl.administration.processNotifications.support.ProcessEmailNotificationActivityOption;

import java.util.List;

public interface ProcessEmailNotificationService {

    List<ProcessEmailNotification> getNotificationDefs(String processDefId);

    ProcessEmailNotification getNotificationDef(Long notificationDefId);

    ProcessEmailNotification save(ProcessEmailNotification notification);

    void delete(Long notificationDefId);

    List<ProcessEmailNotificationActivityOption> getActivityOptions(String processDefId, String processPackageId);
}
