/*
 * Persistence for process e-mail notifications, each with its recipients and triggering
 * activities, looked up per process definition or by its Long id.
 */
package com.valdador.pwfl.administration.processNotifications;

import java.util.List;
import java.util.Optional;

public interface ProcessEmailNotificationRepository {

    List<ProcessEmailNotification> findByProcessDefId(String processDefId);

    Optional<ProcessEmailNotification> findById(Long notificationDefId);

    ProcessEmailNotification save(ProcessEmailNotification notification);

    void delete(Long notificationDefId);
}
