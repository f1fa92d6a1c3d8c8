/*
 * Declares the translation queries on top of the generic editable DAO: listing by locale with
 * eager joins, a duplicate check and one resolved translated value.
 */
package com.valdador.pwfl.calendar;

import com.valdador.pwfl.support.EditableDao;
import com.valdador.pwfl.translation.configElements.TranslatedFieldType;

import java.util.List;
import java.util.Locale;

public interface UserCalendarTranslationDao extends EditableDao<UserCalendarTranslation, Long> {

    List<UserCalendarTranslation> findByLocale(Locale locale, String ... joinFields);

    boolean translationExists(UserCalendarTranslation userCalendarTranslation);

    String getUserCalendarTranslation(Long userCalendarId, TranslatedFieldType fieldType, Locale locale);
}
