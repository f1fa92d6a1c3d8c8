/*
 * Wraps the numeric identifier of a stored calendar set.
 */
package com.valdador.pwfl.calendar.calendarSet.domain;

public record CalendarSetId(long id) {
}
