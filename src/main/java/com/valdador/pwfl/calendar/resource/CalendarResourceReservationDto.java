package com.valdador.pwfl.calendar.resource;

import java.time.LocalDateTime;

/**
 * One use of a calendar resource: a process reservation (processId set) or a user calendar event
 * (eventId set).
 */
public record CalendarResourceReservationDto(
        long calendarResourceId,
        ReservationSource source,
        Long eventId,
        String processId,
        boolean allDay,
        LocalDateTime startDateTimeUtc,
        LocalDateTime endDateTimeUtc
) {

    public enum ReservationSource {
        PROCESS,
        EVENT
    }
}
