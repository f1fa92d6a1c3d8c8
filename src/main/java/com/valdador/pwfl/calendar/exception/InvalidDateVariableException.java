/*
 * Calendar-bound error for an invalid date variable; the process and view variants extend it.
 */
package com.valdador.pwfl.calendar.exception;

import com.valdador.pwfl.calendar.Calendar;

public class InvalidDateVariableException extends CalendarRuntimeException {
    public InvalidDateVariableException(String message, Calendar calendar) {
        super(message, calendar);
    }
}
