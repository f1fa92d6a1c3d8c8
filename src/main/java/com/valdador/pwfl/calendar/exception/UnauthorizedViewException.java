/*
 * Calendar-bound authorization error concerning a view, carrying the Calendar involved.
 */
package com.valdador.pwfl.calendar.exception;

import com.valdador.pwfl.calendar.Calendar;

public class UnauthorizedViewException extends CalendarRuntimeException {
    public UnauthorizedViewException(String message, Calendar calendar) {
        super(message, calendar);
    }
}
