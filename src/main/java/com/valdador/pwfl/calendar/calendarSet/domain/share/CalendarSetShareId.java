/*
 * Wraps the numeric identifier of a stored calendar set share.
 */
package com.valdador.pwfl.calendar.calendarSet.domain.share;

public record CalendarSetShareId(long id) {
}
