/*
 * Calendar-bound error for failed event mapping, extended by the process and view variants.
 */
package com.valdador.pwfl.calendar.exception;

import com.valdador.pwfl.calendar.Calendar;

public class EventsMappingException extends CalendarRuntimeException {
    public EventsMappingException(String message, Calendar calendar) {
        super(message, calendar);
    }
}
