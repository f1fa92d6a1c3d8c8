/*
 * Date-variable error for a view, catchable as InvalidDateVariableException and carrying the
 * Calendar.
 */
package com.valdador.pwfl.calendar.exception;

import com.valdador.pwfl.calendar.Calendar;

public class InvalidViewDateVariableException extends InvalidDateVariableException {
    public InvalidViewDateVariableException(String message, Calendar calendar) {
        super(message, calendar);
    }
}
