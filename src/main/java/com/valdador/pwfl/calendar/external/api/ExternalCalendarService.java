/*
 * Declares the contract for calendars that come from an external source. It joins editable storage
 * of ExternalCalendarEntity keyed by Long with the general calendar, share-link and event service
 * contracts. On top of those it adds syncing, reading a user's events over an interval, and
 * keeping per-locale translations. The declared checked exceptions are the failure cases that
 * callers must handle.
 */
package com.valdador.pwfl.calendar.external.api;

import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.calendar.api.CalendarEventService;
import com.valdador.pwfl.calendar.api.CalendarService;
import com.valdador.pwfl.calendar.api.CalendarShareLinkService;
import com.valdador.pwfl.calendar.event.ExternalCalendarEvent;
import com.valdador.pwfl.calendar.exception.ExternalCalendarNotFoundException;
import com.valdador.pwfl.calendar.exception.ExternalCalendarSyncException;
import com.valdador.pwfl.calendar.exception.UnauthorizedCalendarOperationException;
import com.valdador.pwfl.calendar.external.ExternalCalendarEntity;
import com.valdador.pwfl.calendar.external.ExternalCalendarTranslation;
import com.valdador.pwfl.support.EditableService;
import com.valdador.pwfl.translation.configElements.TranslatedFieldType;

import java.time.OffsetDateTime;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public interface ExternalCalendarService extends
        EditableService<ExternalCalendarEntity, Long>,
        CalendarService,
        CalendarShareLinkService,
        CalendarEventService {

    /**
     * The two declared exceptions separate a calendar that does not exist from a sync that failed,
     * and callers must handle both.
     */
    void syncCalendar(Long calendarId) throws ExternalCalendarSyncException, ExternalCalendarNotFoundException;

    /**
     * Because the user is passed in, the call can refuse with
     * UnauthorizedCalendarOperationException, and the time zone travels alongside the offset
     * bounds.
     */
    List<ExternalCalendarEvent> getEventsForExternalCalendarByInterval(
            Long calendarId,
            User user,
            OffsetDateTime startDate,
            OffsetDateTime endDate,
            TimeZone timeZone) throws ExternalCalendarNotFoundException, UnauthorizedCalendarOperationException;

    /**
     * Joins are varargs, so a call may pass none at all.
     */
    List<ExternalCalendarTranslation> getExternalCalendarTranslationsForLocale(Locale locale, String ...joins);

    void updateExternalCalendarTranslation(Long translationId, String translation);

    void deleteExternalCalendarTranslation(Long translationId);

    Long addExternalCalendarTranslation(Long calendarId, ExternalCalendarTranslation translation);

    void deleteExternalCalendarTranslationsForLocale(Locale locale);

    String getCalendarTranslation(Long calendarId, TranslatedFieldType fieldType);

    /**
     * This takes a primitive long, unlike the Long ids elsewhere, so a boxed null fails with
     * NullPointerException while being unboxed at the call site.
     */
    void resetExternalCalendarSyncedEvents(long calendarId);

}
