package com.valdador.pwfl.calendar;

import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.calendar.event.UserCalendarEvent;
import com.valdador.pwfl.calendar.resource.exception.CalendarResourceGroupNotAllowedException;
import com.valdador.pwfl.calendar.resource.exception.CalendarResourceNotFoundException;
import com.valdador.pwfl.calendar.resource.exception.CalendarResourcePermissionException;
import com.valdador.pwfl.util.exception.EmptyPropertyException;

import java.time.OffsetDateTime;
import java.util.List;

import javax.annotation.Nullable;

/**
 * Operations on the per-user default calendar; the calendar is identified by its owner, as it has
 * no id of its own.
 */
public interface DefaultCalendarService {
    /**
     * Get default calendar for user
     *
     * @param user owner of the calendar
     * @return default calendar
     */
    DefaultCalendar getDefaultCalendarForUser(User user);

    /**
     * Get event list for default calendar
     *
     * @param user         to get events
     * @param fromDateTime from date time in event
     * @param toDateTime   to date time in event
     * @return list of user calendar events
     */
    List<UserCalendarEvent> getEventsForDefaultCalendarByInterval(User user, @Nullable OffsetDateTime fromDateTime, @Nullable OffsetDateTime toDateTime);

    /**
     * Create event in default calendar
     *
     * @param user          owner of the default calendar
     * @param calendarEvent event to be created
     * @return created event
     */
    UserCalendarEvent createEvent(User user, UserCalendarEvent calendarEvent) throws EmptyPropertyException, IllegalArgumentException, CalendarResourceNotFoundException, CalendarResourcePermissionException, CalendarResourceGroupNotAllowedException;

    /**
     * Generate share link for default calendar
     *
     * @param user owner of the default calendar
     * @return generated share link
     */
    String generateDefaultCalendarShareLink(User user);

    /**
     * Build iCal calendar for not protected link share id
     *
     * @param shareLinkId share link id which identifies calendar with its events
     * @return generated iCal calendar
     */
    net.fortuna.ical4j.model.Calendar buildIcalCalendarForShareLinkId(String shareLinkId) throws IllegalArgumentException;

    /**
     * Delete share link for default calendar
     *
     * @param user owner of the calendar
     */
    void deleteUserCalendarShareLink(User user);
}
