/*
 * Calendar-bound error for a missing view; it is not a CalendarNotFoundException.
 */
package com.valdador.pwfl.calendar.exception;

import com.valdador.pwfl.calendar.Calendar;

public class ViewNotFoundException extends CalendarRuntimeException {
    public ViewNotFoundException(String message, Calendar calendar) {
        super(message, calendar);
    }
}
