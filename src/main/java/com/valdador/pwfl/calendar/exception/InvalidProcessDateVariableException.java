/*
 * Date-variable error for a process, catchable as InvalidDateVariableException and carrying the
 * Calendar.
 */
package com.valdador.pwfl.calendar.exception;

import com.valdador.pwfl.calendar.Calendar;

public class InvalidProcessDateVariableException extends InvalidDateVariableException {
    public InvalidProcessDateVariableException(String message, Calendar calendar) {
        super(message, calendar);
    }
}
