/*
 * Single entry point for calendar operations. The default calendar goes straight to
 * DefaultCalendarService. Other calendars are routed to the service registered for their
 * CalendarType in one of three maps, which split calendar management, share links and event
 * fetching. Each lookup uses calendar.getCalendarType() and throws IllegalArgumentException when
 * the map has no entry for that type. Resource queries instead merge user calendar events with
 * process reservations converted into events.
 */
package com.valdador.pwfl.calendar.api;

import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.calendar.Calendar;
import com.valdador.pwfl.calendar.CalendarType;
import com.valdador.pwfl.calendar.DefaultCalendar;
import com.valdador.pwfl.calendar.Period;
import com.valdador.pwfl.calendar.defaultCalendar.api.DefaultCalendarService;
import com.valdador.pwfl.calendar.event.Event;
import com.valdador.pwfl.calendar.event.ProcessResourceReservationEvent;
import com.valdador.pwfl.calendar.event.UserCalendarEvent;
import com.valdador.pwfl.calendar.exception.CalendarNotFoundException;
import com.valdador.pwfl.calendar.exception.EventsFetchException;
import com.valdador.pwfl.calendar.exception.EventsMappingException;
import com.valdador.pwfl.calendar.exception.InvalidDateVariableException;
import com.valdador.pwfl.calendar.exception.ResolvingVariableTypeException;
import com.valdador.pwfl.calendar.exception.UnauthorizedCalendarOperationException;
import com.valdador.pwfl.calendar.exception.ViewNotFoundException;
import com.valdador.pwfl.calendar.processReservation.ProcessResourceReservationEventMapper;
import com.valdador.pwfl.calendar.processReservation.ProcessResourceReservationService;
import com.valdador.pwfl.calendar.processReservation.domain.CalendarResourceId;
import com.valdador.pwfl.calendar.user.api.UserCalendarService;
import com.valdador.pwfl.translation.configElements.TranslatedFieldType;
import com.valdador.pwfl.util.exception.EmptyPropertyException;

import java.time.OffsetDateTime;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import javax.annotation.Nullable;

import lombok.RequiredArgsConstructor;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
@RequiredArgsConstructor(onConstructor = @__(@Autowired))
public class CalendarFacade {

    private final UserCalendarService userCalendarService;
    private final DefaultCalendarService defaultCalendarService;
    private final ProcessResourceReservationService processResourceReservationService;
    private final ProcessResourceReservationEventMapper processResourceReservationEventMapper;

    /**
     * getCalendars queries every service in this map, while the single-calendar methods pick one
     * service by the calendar's type.
     */
    private final Map<CalendarType, CalendarService> calendarServicesByType;
    /**
     * Handles share-link generation, share-link deletion and iCal export for calendars that are
     * not the default calendar.
     */
    private final Map<CalendarType, CalendarShareLinkService> calendarShareLinkServicesByType;
    /**
     * Looked up separately from the other two maps, so a type must have an entry here for its
     * events to be fetched.
     */
    private final Map<CalendarType, CalendarEventService> calendarEventServicesByType;

    /**
     * The user's default calendar comes first, followed by the calendars each registered service
     * returns. Order among services follows the map's key iteration, and an empty map yields a
     * one-element list.
     */
    public List<Calendar> getCalendars(User user) {
        List<Calendar> calendars = new LinkedList<>();
        calendars.add(defaultCalendarService.getDefaultCalendarForUser(user));
        for (var calendarType : calendarServicesByType.keySet()) {
            calendars.addAll(calendarServicesByType.get(calendarType).getCalendars(user));
        }
        return calendars;
    }

    public Calendar getCalendarForUser(Calendar calendar, User user) throws CalendarNotFoundException, UnauthorizedCalendarOperationException {
        // The default calendar is resolved per user, so the passed instance only selects this
        // branch and its id is not used.
        if (calendar instanceof DefaultCalendar) {
            return defaultCalendarService.getDefaultCalendarForUser(user);
        }
        CalendarService calendarService = Optional.ofNullable(calendarServicesByType.get(calendar.getCalendarType()))
            .orElseThrow(() -> new IllegalArgumentException("Unsupported calendar type"));
        // Only the id and type of the passed calendar are used; the service reloads the calendar
        // and is given the user as well.
        return calendarService.getCalendar(calendar.getId(), user);
    }

    /**
     * This method has no default-calendar branch, so the calendar always goes to the service
     * registered for its type.
     */
    public Calendar createCalendar(Calendar calendar)
            throws EmptyPropertyException, IllegalArgumentException, ViewNotFoundException, InvalidDateVariableException {
        CalendarService calendarService = Optional.ofNullable(calendarServicesByType.get(calendar.getCalendarType()))
            .orElseThrow(() -> new IllegalArgumentException("Unsupported calendar type"));
        return calendarService.createCalendar(calendar);
    }

    /**
     * The id argument, not calendar.getId(), identifies the calendar to update; the calendar
     * supplies the type used for dispatch.
     */
    public Calendar updateCalendar(long id, Calendar calendar) {
        CalendarService calendarService = Optional.ofNullable(calendarServicesByType.get(calendar.getCalendarType()))
            .orElseThrow(() -> new IllegalArgumentException("Unsupported calendar type"));
        return calendarService.updateCalendar(id, calendar);
    }

    public void deleteCalendar(Calendar calendar, User user) throws CalendarNotFoundException, UnauthorizedCalendarOperationException {
        CalendarService calendarService = Optional.ofNullable(calendarServicesByType.get(calendar.getCalendarType()))
            .orElseThrow(() -> new IllegalArgumentException("Unsupported calendar type"));
        calendarService.deleteCalendar(calendar.getId(), user);
    }

    /**
     * Both bounds are passed through unchanged, including null. For the default calendar the user
     * alone selects the events; otherwise the calendar's id goes to the event service for its
     * type.
     */
    public List<? extends Event> getEventsForCalendarByInterval(
            Calendar calendar,
            User user,
            @Nullable OffsetDateTime fromDateTime,
            @Nullable OffsetDateTime toDateTime
    ) throws CalendarNotFoundException, ViewNotFoundException, ResolvingVariableTypeException, EventsFetchException, EventsMappingException {
        if (calendar instanceof DefaultCalendar) {
            return defaultCalendarService.getEventsForCalendarByInterval(user, fromDateTime, toDateTime);
        }
        CalendarEventService calendarService = Optional.ofNullable(calendarEventServicesByType.get(calendar.getCalendarType()))
            .orElseThrow(() -> new IllegalArgumentException("Unsupported calendar type"));
        return calendarService.getEventsForCalendarByInterval(calendar.getId(), user, fromDateTime, toDateTime);
    }

    /**
     * Returns the link string from the default-calendar service, keyed by the user, or from the
     * share-link service for the calendar's type.
     */
    public String generateCalendarShareLink(Calendar calendar, User user) throws CalendarNotFoundException, UnauthorizedCalendarOperationException {
        if (calendar instanceof DefaultCalendar) {
            return defaultCalendarService.generateShareLink(user);
        }
        CalendarShareLinkService calendarService = Optional.ofNullable(calendarShareLinkServicesByType.get(calendar.getCalendarType()))
            .orElseThrow(() -> new IllegalArgumentException("Unsupported calendar type"));
        return calendarService.generateShareLink(calendar.getId(), user);
    }

    public void deleteCalendarShareLink(Calendar calendar, User user) throws CalendarNotFoundException, UnauthorizedCalendarOperationException {
        if (calendar instanceof DefaultCalendar) {
            // The early return below keeps the default calendar away from the type lookup.
            defaultCalendarService.deleteShareLink(user);
            return;
        }
        CalendarShareLinkService calendarService = Optional.ofNullable(calendarShareLinkServicesByType.get(calendar.getCalendarType()))
            .orElseThrow(() -> new IllegalArgumentException("Unsupported calendar type"));
        calendarService.deleteShareLink(calendar.getId(), user);
    }

    /**
     * Takes no user, so the export is located only through the calendar's share link id, not its
     * id.
     */
    public net.fortuna.ical4j.model.Calendar buildIcalCalendar(Calendar calendar)
            throws CalendarNotFoundException, IllegalArgumentException, ViewNotFoundException, ResolvingVariableTypeException, EventsFetchException, EventsMappingException {
        if (calendar instanceof DefaultCalendar defaultCalendar) {
            return defaultCalendarService.buildIcalCalendar(defaultCalendar.getShareLinkId());
        }
        CalendarShareLinkService calendarService = Optional.ofNullable(calendarShareLinkServicesByType.get(calendar.getCalendarType()))
            .orElseThrow(() -> new IllegalArgumentException("Unsupported calendar type"));
        return calendarService.buildIcalCalendar(calendar.getShareLinkId());
    }

    /**
     * Merges two sources without sorting or deduplicating. User calendar events for the resource
     * and period come first. They are followed by the resource's reservations, looked up by
     * CalendarResourceId and each mapped to an event for the given user.
     */
    public List<Event> getEventsForResourceByPeriod(Long resourceId, User user, Period period) {
        List<Event> events = new LinkedList<>();

        List<UserCalendarEvent> userCalendarEvents = userCalendarService.getEventsForResourceByPeriod(resourceId, user, period);
        events.addAll(userCalendarEvents);

        List<ProcessResourceReservationEvent> processReservationEvents = processResourceReservationService
            .getReservationsForResourceByPeriod(new CalendarResourceId(resourceId), period)
            .stream()
            .map(reservation ->
                processResourceReservationEventMapper.toProcessResourceReservationEvent(reservation, user)
            )
            .toList();
        events.addAll(processReservationEvents);

        return events;
    }

    public String getTranslatedCalendarName(Calendar calendar, Locale locale) {
        if (calendar instanceof DefaultCalendar) {
            // The default calendar's name is a locale-based translation rather than a stored name.
            return defaultCalendarService.getCalendarTranslation(locale);
        }

        // without an id there is no translation to look up, so the name is used as is
        if (calendar.getId() == null) {
            return calendar.getName();
        }

        CalendarService calendarService = Optional.ofNullable(calendarServicesByType.get(calendar.getCalendarType()))
            .orElseThrow(() -> new IllegalArgumentException("Unsupported calendar type"));
        // Requests the translation of the NAME field for this calendar id in the given locale.
        return calendarService.getCalendarTranslation(calendar.getId(), TranslatedFieldType.NAME, locale);
    }
}
