/*
 * Calendar-bound error for failed event fetching; the process, view and no-permission variants
 * extend it.
 */
package com.valdador.pwfl.calendar.exception;

import com.valdador.pwfl.calendar.Calendar;

public class EventsFetchException extends CalendarRuntimeException {
    public EventsFetchException(String message, Calendar calendar) {
        super(message, calendar);
    }
}
