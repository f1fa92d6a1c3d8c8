/*
 * Declares the notification definition service. It covers lookups of definitions, of their process
 * activity links and of their recipients, and management of per-locale translations of definition
 * fields. It also deletes recipients bound to a resource.
 */
package com.valdador.pwfl.notification;

import com.valdador.pwfl.support.BaseFinder;
import com.valdador.pwfl.translation.configElements.NotificationDefTranslation;
import com.valdador.pwfl.translation.configElements.TranslatedFieldType;

import java.util.List;
import java.util.Locale;

public interface NotificationDefService extends BaseFinder<NotificationDefTable, Long>
{

    List<NotificationDefTable> getAllNotificationDefs();

    List<NotificationProcActTable> getAllProcessesNotificationActivities();

    List<NotificationRecipientTable> getAllProcessesNotificationsRecipients();

    /**
     * The joins are association names to load together with each translation.
     */
    List<NotificationDefTranslation> getNotificationDefTranslationsForLocale(Locale locale,
            String... joins);

    void deleteNotificationDefTranslationsForLocale(Locale locale);

    /**
     * Returns the id of the saved translation.
     */
    Long addNotificationDefTranslation(Long notificationDefId,
            NotificationDefTranslation notificationDefTranslation);

    void updateNotificationDefTranslation(Long id, String newValue);

    void deleteNotificationDefTranslation(Long id);

    /**
     * Resolves the text for the caller's current locale; the overload below takes the locale
     * explicitly.
     */
    String getNotificationDefTranslation(Long entityId, TranslatedFieldType fieldType);

    String getNotificationDefTranslation(Long entityId, TranslatedFieldType fieldType, Locale locale);

    void deleteNotificationRecipientsByResourceId(String resourceId, String resourceType);

}
