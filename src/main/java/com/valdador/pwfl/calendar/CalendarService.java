package com.valdador.pwfl.calendar;

import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.calendar.event.Event;
import com.valdador.pwfl.calendar.exception.CalendarNotFoundException;
import com.valdador.pwfl.calendar.exception.InvalidViewDateVariableException;
import com.valdador.pwfl.calendar.exception.ResolvingViewVariableTypeException;
import com.valdador.pwfl.calendar.exception.UnauthorizedCalendarOperationException;
import com.valdador.pwfl.calendar.exception.ViewEventsFetchException;
import com.valdador.pwfl.calendar.exception.ViewEventsMappingException;
import com.valdador.pwfl.calendar.exception.ViewNoPermissionException;
import com.valdador.pwfl.calendar.exception.ViewNotFoundException;
import com.valdador.pwfl.util.exception.EmptyPropertyException;

import java.time.OffsetDateTime;
import java.util.List;
import java.util.Locale;

import javax.annotation.Nullable;

/**
 * Entry point for calendar operations across all calendar kinds; each operation dispatches on the
 * concrete Calendar subclass.
 */
public interface CalendarService {
    /**
     * Get all calendars that user can see in his browser (default, user, view, external, process)
     *
     * @param user owner of the calendars
     * @return list of calendars for provided user
     */
    List<Calendar> getCalendarsForUser(User user);

    /**
     * Get single calendar for user that owns it
     *
     * @param calendar calendar that should be fetched
     * @param user     user that should use to fetch events
     * @return calendar for user
     * @throws CalendarNotFoundException              Thrown when calendar is not found for user
     * @throws UnauthorizedCalendarOperationException Thrown when user don't have rights to access calendar
     */
    Calendar getCalendarForUser(Calendar calendar, User user) throws CalendarNotFoundException, UnauthorizedCalendarOperationException;

    /**
     * Create calendar based on {@link Calendar} subclass type we pass
     *
     * @param calendar calendar to be created
     * @return created calendar
     * @throws EmptyPropertyException          Thrown when required calendar property where omitted
     * @throws IllegalArgumentException        Thrown when tried to create calendar that is not supported
     * @throws ViewNotFoundException           Thrown when view was not found during {@link ViewCalendar} creation
     * @throws InvalidViewDateVariableException Thrown when chosen date variable is not of date or
     *                                         date-time variable type
     */
    Calendar createCalendar(Calendar calendar) throws EmptyPropertyException, IllegalArgumentException, ViewNotFoundException, InvalidViewDateVariableException;

    /**
     * Update calendar based on {@link Calendar} subclass type we pass
     *
     * @param calendarId      calendar id to update
     * @param updatedCalendar updated data to be saved
     * @return updated calendar
     * @throws IllegalArgumentException Thrown when tried to update calendar that is not supported
     */
    Calendar updateCalendar(long calendarId, Calendar updatedCalendar);

    /**
     * Delete calendar from database
     *
     * @param calendar calendar that will be deleted
     * @param user     owner of the calendar
     * @throws CalendarNotFoundException              Thrown when calendar is not found for user
     * @throws UnauthorizedCalendarOperationException Thrown when user don't have rights to access calendar
     */
    void deleteCalendar(Calendar calendar, User user) throws CalendarNotFoundException, UnauthorizedCalendarOperationException;

    /**
     * Get calendar event list filtered by date-time range
     *
     * @param calendar     calendar that events will be fetched
     * @param user         user that should use to fetch events
     * @param fromDateTime date time from which the events should start
     * @param toDateTime   date time until the events should occur
     * @return list of calendar events in date-time range
     * @throws CalendarNotFoundException   Thrown when calendar is not found for user
     * @throws ViewNotFoundException       Thrown when view of {@link ViewCalendar} was not found
     * @throws ViewNoPermissionException   Thrown when user has no permission to the view of {@link ViewCalendar}
     * @throws ResolvingViewVariableTypeException
     *                                     Thrown when variable type could not be resolved
     * @throws ViewEventsFetchException    Thrown when view query was not executed correctly
     * @throws ViewEventsMappingException  Thrown when fields could not be mapped for event creation
     */
    List<? extends Event> getEventsForCalendarByInterval(Calendar calendar,
                                                         User user,
                                                         @Nullable OffsetDateTime fromDateTime,
                                                         @Nullable OffsetDateTime toDateTime)
            throws CalendarNotFoundException, ViewNotFoundException, ResolvingViewVariableTypeException, ViewEventsFetchException, ViewEventsMappingException, ViewNoPermissionException;

    /**
     * Generate share link for the calendar we pass
     *
     * @param calendar calendar that should be shared
     * @param user     user that will be a share link owner
     * @return generated share link
     * @throws CalendarNotFoundException              Thrown when calendar is not found for user
     * @throws UnauthorizedCalendarOperationException Thrown when user don't have rights to access calendar
     */
    String generateCalendarShareLink(Calendar calendar, User user) throws CalendarNotFoundException, UnauthorizedCalendarOperationException;

    /**
     * Delete calendar shareable link
     *
     * @param calendar calendar associated with share link
     * @param user     owner of the share link
     * @throws CalendarNotFoundException              Thrown when calendar for user is not found
     * @throws UnauthorizedCalendarOperationException Thrown when user don't have rights to access calendar
     */
    void deleteCalendarShareLink(Calendar calendar, User user) throws CalendarNotFoundException, UnauthorizedCalendarOperationException;

    /**
     * Build iCal calendar for not protected link share id
     *
     * @param calendar calendar to be built
     * @return generated iCal calendar
     * @throws CalendarNotFoundException   Thrown when calendar is not found for user
     * @throws IllegalArgumentException    Thrown when tried to build calendar that is not supported
     * @throws ViewNotFoundException       Thrown when view of {@link ViewCalendar} was not found
     * @throws ResolvingViewVariableTypeException Thrown when variable type could not be resolved
     * @throws ViewEventsFetchException    Thrown when view query was not executed correctly
     * @throws ViewEventsMappingException  Thrown when fields could not be mapped for event creation
     */
    net.fortuna.ical4j.model.Calendar buildIcalCalendar(Calendar calendar) throws CalendarNotFoundException, IllegalArgumentException, ViewNotFoundException, ResolvingViewVariableTypeException, ViewEventsFetchException, ViewEventsMappingException;

    /**
     * Get events for calendars in time range and resource id
     *
     * @param resourceId id of the resource
     * @param owner      user that should use to fetch events
     * @param period     time range of the events
     * @return list of events for the resource
     */
    List<Event> getEventsForResourceByPeriod(Long resourceId, User owner, Period period);

    /**
     * Get calendars name translated
     *
     * @param calendar calendar whose name is translated
     * @param locale   target locale
     * @return translated calendar name
     */
    String getTranslatedCalendarName(Calendar calendar, Locale locale);
}
