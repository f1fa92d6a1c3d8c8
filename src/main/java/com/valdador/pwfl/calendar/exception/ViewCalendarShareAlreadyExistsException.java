/*
 * Reports a duplicate view calendar share and carries the affected Calendar.
 */
package com.valdador.pwfl.calendar.exception;

import com.valdador.pwfl.calendar.Calendar;

public class ViewCalendarShareAlreadyExistsException extends CalendarRuntimeException {

    public ViewCalendarShareAlreadyExistsException(String message, Calendar calendar) {
        super(message, calendar);
    }
}
