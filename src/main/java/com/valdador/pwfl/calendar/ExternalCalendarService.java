/*
 * Service contract for external calendars over the generic editable service with Long keys. It
 * lists and fetches calendars for a user, and it creates, updates and deletes them with checked
 * calendar exceptions. It also syncs one calendar by id and reads its events for an interval and
 * time zone. Per-locale translations of its name are managed through the remaining methods.
 */
package com.valdador.pwfl.calendar;

import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.calendar.event.ExternalCalendarEvent;
import com.valdador.pwfl.calendar.exception.EmptyPropertyCalendarException;
import com.valdador.pwfl.calendar.exception.ExternalCalendarNotFoundException;
import com.valdador.pwfl.calendar.exception.ExternalCalendarSyncException;
import com.valdador.pwfl.calendar.exception.IllegalArgumentCalendarException;
import com.valdador.pwfl.calendar.exception.UnauthorizedCalendarOperationException;
import com.valdador.pwfl.support.EditableService;
import com.valdador.pwfl.translation.configElements.TranslatedFieldType;

import java.time.OffsetDateTime;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public interface ExternalCalendarService extends EditableService<ExternalCalendarEntity, Long> {

    List<ExternalCalendar> getExternalCalendarsForUser(final User user);

    ExternalCalendar getExternalCalendarForUser(final Long id, final User user);

    ExternalCalendar createExternalCalendar(final ExternalCalendar calendar) throws EmptyPropertyCalendarException,
            IllegalArgumentCalendarException;

    /**
     * The id is a primitive long, unlike the other methods, so a caller passing a null Long fails
     * with NullPointerException on unboxing before the call.
     */
    ExternalCalendar updateExternalCalendar(long id, ExternalCalendar calendar) throws ExternalCalendarNotFoundException,
            UnauthorizedCalendarOperationException, EmptyPropertyCalendarException, IllegalArgumentCalendarException;

    /**
     * Takes the acting user and declares UnauthorizedCalendarOperationException; create and the
     * translation methods take no user.
     */
    void deleteExternalCalendar(Long id, User user) throws ExternalCalendarNotFoundException, UnauthorizedCalendarOperationException;

    void syncCalendar(Long id) throws ExternalCalendarSyncException, ExternalCalendarNotFoundException;

    List<ExternalCalendarEvent> getEventsForExternalCalendarByInterval(Long id, User user, OffsetDateTime fromDateTime, OffsetDateTime toDateTime, TimeZone timeZone) throws ExternalCalendarNotFoundException, UnauthorizedCalendarOperationException;

    /**
     * The joins name associations fetched with the translations and may be several; translations
     * are limited to the given locale.
     */
    List<ExternalCalendarTranslation> getExternalCalendarTranslationsForLocale(Locale locale, String... joins);

    /**
     * Update and delete address a translation by its own id, while adding takes the calendar id
     * and returns a Long.
     */
    void updateExternalCalendarTranslation(Long id, String name);

    void deleteExternalCalendarTranslation(Long id);

    Long addExternalCalendarTranslation(Long externalCalendarId, ExternalCalendarTranslation externalCalendarTranslation);

    void deleteExternalCalendarTranslationsForLocale(Locale locale);

    String getExternalCalendarTranslation(Long externalCalendarId, TranslatedFieldType field);

    /**
     * The overload above omits the locale; both read one translated field of one calendar.
     */
    String getExternalCalendarTranslation(Long externalCalendarId, TranslatedFieldType field, Locale locale);


}
