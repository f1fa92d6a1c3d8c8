/*
 * Unchecked error marking an already existing user calendar share, passing the affected calendar
 * to CalendarRuntimeException.
 */
package com.valdador.pwfl.calendar.share.exception;

import com.valdador.pwfl.calendar.Calendar;
import com.valdador.pwfl.calendar.exception.CalendarRuntimeException;

public class UserCalendarShareAlreadyExistsException extends CalendarRuntimeException {

    public UserCalendarShareAlreadyExistsException(String message, Calendar calendar) {
        super(message, calendar);
    }
}
