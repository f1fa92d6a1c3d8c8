/*
 * Not-found error for an external calendar, catchable as CalendarNotFoundException.
 */
package com.valdador.pwfl.calendar.exception;

public class ExternalCalendarNotFoundException extends CalendarNotFoundException {
    public ExternalCalendarNotFoundException(String message) {
        super(message);
    }
}
