/*
 * Defines the service contract for calendar resource translations: listing and bulk-deleting by
 * locale, adding, updating and deleting single rows by id, and reading a field's translated text.
 */
package com.valdador.pwfl.calendar.resource;

import com.valdador.pwfl.support.EditableService;
import com.valdador.pwfl.translation.configElements.TranslatedFieldType;

import java.util.List;
import java.util.Locale;

public interface CalendarResourceTranslationService extends EditableService<CalendarResourceTranslation, Long> {

    List<CalendarResourceTranslation> getCalendarResourceTranslationsForLocale(Locale locale, String... joins);

    void updateCalendarResourceTranslation(Long id, String newValue);

    void deleteCalendarResourceTranslation(Long id);

    /**
     * Returns the generated id of the saved row; calendarResourceId is used only when the
     * translation has no entity set.
     */
    Long addCalendarResourceTranslation(Long calendarResourceId, CalendarResourceTranslation calendarResourceTranslation);

    void deleteCalendarResourceTranslationsForLocale(Locale locale);

    String getCalendarResourceTranslation(Long entityId, TranslatedFieldType fieldType);

    String getCalendarResourceTranslation(Long entityId, TranslatedFieldType fieldType, Locale locale);
}
