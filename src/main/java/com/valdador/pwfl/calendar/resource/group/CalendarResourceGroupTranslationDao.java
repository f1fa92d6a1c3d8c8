/*
 * Data access for calendar resource group translations: locale-wide lists, existence checks and
 * single translated values.
 */
package com.valdador.pwfl.calendar.resource.group;

import com.valdador.pwfl.support.EditableDao;
import com.valdador.pwfl.translation.configElements.TranslatedFieldType;

import java.util.List;
import java.util.Locale;

interface CalendarResourceGroupTranslationDao extends EditableDao<CalendarResourceGroupTranslation, Long> {
    /**
     * joins are association paths that are fetched along with the results.
     */
    List<CalendarResourceGroupTranslation> findByLocale(Locale locale, String... joins);

    boolean translationExists(CalendarResourceGroupTranslation calendarResourceGroupTranslation);

    /**
     * Returns the translated value of the given field.
     */
    String getCalendarResourceGroupTranslation(Long calendarResourceGroupId, TranslatedFieldType fieldType, Locale locale);
}
