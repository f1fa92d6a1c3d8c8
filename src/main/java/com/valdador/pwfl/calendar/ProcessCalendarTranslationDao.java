/*
 * Declares process calendar translation lookups: by locale with optional fetch joins, an existence
 * check for a locale, calendar and field triple, and a translated value that falls back to the
 * calendar.
 */
package com.valdador.pwfl.calendar;

import com.valdador.pwfl.support.EditableDao;
import com.valdador.pwfl.translation.configElements.TranslatedFieldType;

import java.util.List;
import java.util.Locale;

public interface ProcessCalendarTranslationDao extends EditableDao<ProcessCalendarTranslation, Long> {

    List<ProcessCalendarTranslation> findByLocale(Locale locale, String... joins);

    boolean translationExists(ProcessCalendarTranslation processCalendarTranslation);

    String getProcessCalendarTranslation(Long processCalendarId, TranslatedFieldType fieldType, Locale locale);
}
