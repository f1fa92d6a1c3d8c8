/*
 * Per-type contract for fetching the events of the calendar with a given id for a user, within an
 * interval whose start, end or both may be null.
 */
package com.valdador.pwfl.calendar.api;

import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.calendar.event.Event;

import java.time.OffsetDateTime;
import java.util.List;

import javax.annotation.Nullable;

public interface CalendarEventService extends CalendarTypeProvider {
    <T extends Event> List<T> getEventsForCalendarByInterval(Long calendarId, User user, @Nullable OffsetDateTime fromDateTime,
                                                             @Nullable OffsetDateTime toDateTime);
}
