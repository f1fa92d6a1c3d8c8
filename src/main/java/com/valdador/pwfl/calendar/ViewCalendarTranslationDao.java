/*
 * Adds translation-specific queries to the generic editable DAO: listing by locale with optional
 * eager joins, checking for an existing translation, and reading one translated value.
 */
package com.valdador.pwfl.calendar;

import com.valdador.pwfl.support.EditableDao;
import com.valdador.pwfl.translation.configElements.TranslatedFieldType;

import java.util.List;
import java.util.Locale;

public interface ViewCalendarTranslationDao extends EditableDao<ViewCalendarTranslation, Long> {

    List<ViewCalendarTranslation> findByLocale(Locale locale, String... joins);

    boolean translationExists(ViewCalendarTranslation viewTranslation);

    String getViewCalendarTranslation(Long viewCalendarId, TranslatedFieldType fieldType, Locale locale);
}
