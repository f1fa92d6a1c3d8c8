/*
 * Service contract for calendar resource group translations. It covers listing translations by
 * locale, adding, updating and deleting them one at a time or all at once for a locale, and
 * reading one field's translated value. The value can be read either for a given locale or without
 * passing one.
 */
package com.valdador.pwfl.calendar.resource.group;

import com.valdador.pwfl.support.EditableService;
import com.valdador.pwfl.translation.configElements.TranslatedFieldType;

import java.util.List;
import java.util.Locale;

public interface CalendarResourceGroupTranslationService extends EditableService<CalendarResourceGroupTranslation, Long> {
    List<CalendarResourceGroupTranslation> getCalendarResourceGroupTranslationsForLocale(Locale locale, String... joins);

    void updateCalendarResourceGroupTranslation(Long translationId, String value);

    void deleteCalendarResourceGroupTranslation(Long translationId);

    Long addCalendarResourceGroupTranslation(Long calendarResourceGroupId, CalendarResourceGroupTranslation translation);

    void deleteCalendarResourceGroupTranslationsForLocale(Locale locale);

    String getCalendarResourceGroupTranslation(Long calendarResourceGroupId, TranslatedFieldType fieldType);

    String getCalendarResourceGroupTranslation(Long calendarResourceGroupId, TranslatedFieldType fieldType, Locale locale);
}
