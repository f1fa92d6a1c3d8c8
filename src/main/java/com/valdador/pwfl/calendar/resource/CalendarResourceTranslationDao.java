/*
 * Declares data access for calendar resource translations: listing by locale, checking for a
 * duplicate row, and resolving one field's text for a resource.
 */
package com.valdador.pwfl.calendar.resource;

import com.valdador.pwfl.support.EditableDao;
import com.valdador.pwfl.translation.configElements.TranslatedFieldType;

import java.util.List;
import java.util.Locale;

interface CalendarResourceTranslationDao extends EditableDao<CalendarResourceTranslation, Long> {

    List<CalendarResourceTranslation> findByLocale(Locale locale, String... joins);

    boolean translationExists(CalendarResourceTranslation calendarResourceTranslation);

    String getCalendarResourceTranslation(Long calendarResourceId, TranslatedFieldType fieldType, Locale locale);
}
