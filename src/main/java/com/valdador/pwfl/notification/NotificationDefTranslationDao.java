/*
 * Translation data access for notification definitions, with locale lookup and optional eager
 * joins, and a same-locale, entity and field duplicate check.
 */
package com.valdador.pwfl.notification;

import com.valdador.pwfl.support.EditableDao;
import com.valdador.pwfl.translation.configElements.NotificationDefTranslation;

import java.util.List;
import java.util.Locale;

public interface NotificationDefTranslationDao extends EditableDao<NotificationDefTranslation, Long>
{

    List<NotificationDefTranslation> findByLocale(Locale locale, String... joins);

    boolean translationExists(NotificationDefTranslation notificationDefTranslation);

}
