/*
 * Declares the translation lookups: rows by language, an existence check for a locale, calendar
 * and field combination, and the resolved text of one calendar field.
 */
package com.valdador.pwfl.calendar.user;

import com.valdador.pwfl.support.EditableDao;
import com.valdador.pwfl.translation.configElements.TranslatedFieldType;

import java.util.List;
import java.util.Locale;

public interface UserCalendarTranslationDao extends EditableDao<UserCalendarTranslation, Long> {

    List<UserCalendarTranslation> findByLocale(Locale locale, String... joins);

    boolean translationExists(UserCalendarTranslation userCalendarTranslation);

    String getUserCalendarTranslation(Long userCalendarId, TranslatedFieldType fieldType, Locale desiredLocale);

}
