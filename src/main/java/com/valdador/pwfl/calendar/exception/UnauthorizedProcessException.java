/*
 * Calendar-bound authorization error concerning a process, carrying the Calendar involved.
 */
package com.valdador.pwfl.calendar.exception;

import com.valdador.pwfl.calendar.Calendar;

public class UnauthorizedProcessException extends CalendarRuntimeException {
    public UnauthorizedProcessException(String message, Calendar calendar) {
        super(message, calendar);
    }
}
