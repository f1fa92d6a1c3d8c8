/*
 * Per-type contract for listing, loading, creating, updating and deleting calendars and for
 * reading a translated field; the generic return types let each implementation return its own
 * Calendar subclass.
 */
package com.valdador.pwfl.calendar.api;

import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.calendar.Calendar;
import com.valdador.pwfl.translation.configElements.TranslatedFieldType;

import java.util.List;
import java.util.Locale;

public interface CalendarService extends CalendarTypeProvider {
    <T extends Calendar> List<T> getCalendars(User user);
    <T extends Calendar> T getCalendar(Long id, User user);
    <T extends Calendar> T createCalendar(T calendar);
    <T extends Calendar> T updateCalendar(long id, T calendar);
    void deleteCalendar(Long id, User user);
    String getCalendarTranslation(Long id, TranslatedFieldType fieldType, Locale locale);
}
