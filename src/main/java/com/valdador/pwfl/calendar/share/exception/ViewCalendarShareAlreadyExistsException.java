/*
 * Thrown by validate for a duplicate view calendar share, and it passes the mapped calendar to
 * CalendarRuntimeException.
 */
package com.valdador.pwfl.calendar.share.exception;

import com.valdador.pwfl.calendar.Calendar;
import com.valdador.pwfl.calendar.exception.CalendarRuntimeException;

public class ViewCalendarShareAlreadyExistsException extends CalendarRuntimeException {

    public ViewCalendarShareAlreadyExistsException(String message, Calendar calendar) {
        super(message, calendar);
    }
}
