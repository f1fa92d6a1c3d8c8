/*
 * Declares translation queries on top of the generic editable DAO: translations for a locale, an
 * existence check, and a single translated value for one calendar field.
 */
package com.valdador.pwfl.calendar.process;

import com.valdador.pwfl.support.EditableDao;
import com.valdador.pwfl.translation.configElements.TranslatedFieldType;

import java.util.List;
import java.util.Locale;

interface ProcessCalendarTranslationDao extends EditableDao<ProcessCalendarTranslation, Long> {
    /**
     * Varargs joins allow fetching several associations in one query.
     */
    List<ProcessCalendarTranslation> findByLocale(Locale locale, String... joins);

    boolean translationExists(ProcessCalendarTranslation translation);

    /**
     * Looks up the translated value by calendar id, field type and locale.
     */
    String getProcessCalendarTranslation(Long calendarId, TranslatedFieldType translatedFieldType, Locale locale);
}
