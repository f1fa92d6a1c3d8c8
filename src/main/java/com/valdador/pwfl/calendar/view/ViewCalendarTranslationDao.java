/*
 * Declares the data access contract for view calendar translations: the inherited editable
 * operations, plus lookup by locale, a duplicate check, and resolving one translated field value
 * for a calendar with a locale.
 */
package com.valdador.pwfl.calendar.view;

import com.valdador.pwfl.support.EditableDao;
import com.valdador.pwfl.translation.configElements.TranslatedFieldType;

import java.util.List;
import java.util.Locale;

interface ViewCalendarTranslationDao extends EditableDao<ViewCalendarTranslation, Long> {
    List<ViewCalendarTranslation> findByLocale(Locale locale, String... joins);
    boolean translationExists(ViewCalendarTranslation viewCalendarTranslation);
    String getViewCalendarTranslation(Long viewCalendarId, TranslatedFieldType fieldType, Locale locale);
}
