/*
 * Identifies a calendar resource by a numeric id, as a value record.
 */
package com.valdador.pwfl.calendar.processReservation.domain;

public record CalendarResourceId(
        long id
) {
}
