/*
 * Calendar-bound error for an invalid argument, carrying the Calendar it concerns.
 */
package com.valdador.pwfl.calendar.exception;

import com.valdador.pwfl.calendar.Calendar;

public class IllegalArgumentCalendarException extends CalendarRuntimeException {
    public IllegalArgumentCalendarException(String message, Calendar calendar) {
        super(message, calendar);
    }
}
