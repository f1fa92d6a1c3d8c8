package com.valdador.pwfl.calendar.resource;

import java.time.LocalDateTime;
import java.util.List;

/**
 * What occupies a calendar resource in a period, as offered to plugins.
 */
public interface CalendarResourceAvailabilityFacade {

    List<CalendarResourceReservationDto> getCalendarResourceReservationsInPeriod(
            long calendarResourceId, LocalDateTime fromDateTimeUtc, LocalDateTime toDateTimeUtc);
}
