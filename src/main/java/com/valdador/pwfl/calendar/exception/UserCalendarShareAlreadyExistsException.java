/*
 * Reports a duplicate user calendar share and carries the affected Calendar.
 */
package com.valdador.pwfl.calendar.exception;

import com.valdador.pwfl.calendar.Calendar;

public class UserCalendarShareAlreadyExistsException extends CalendarRuntimeException {
    public UserCalendarShareAlreadyExistsException(String message, Calendar calendar) {
        super(message, calendar);
    }
}
