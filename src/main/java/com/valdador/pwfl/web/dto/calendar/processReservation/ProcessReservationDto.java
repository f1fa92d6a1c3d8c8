/*
 * Immutable reservation request for one calendar resource, with UTC time strings and a name
 * template.
 */
package com.valdador.pwfl.web.dto.calendar.processReservation;

public record ProcessReservationDto(

        String processId,
        long calendarResourceId,
        boolean allDay,
        String startDateTimeUtc,
        String endDateTimeUtc,
        String nameTemplate

) {
}
