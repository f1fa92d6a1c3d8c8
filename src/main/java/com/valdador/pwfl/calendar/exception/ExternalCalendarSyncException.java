/*
 * Calendar-bound error for a failed external calendar sync that keeps the underlying cause.
 */
package com.valdador.pwfl.calendar.exception;

import com.valdador.pwfl.calendar.Calendar;

public class ExternalCalendarSyncException extends CalendarRuntimeException {
    public ExternalCalendarSyncException(String message, Throwable cause, Calendar calendar) {
        super(message, cause, calendar);
    }
}
