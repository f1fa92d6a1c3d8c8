/*
 * Reports a duplicate external calendar share and carries the affected Calendar.
 */
package com.valdador.pwfl.calendar.exception;

import com.valdador.pwfl.calendar.Calendar;

public class ExternalCalendarShareAlreadyExistsException extends CalendarRuntimeException {

    public ExternalCalendarShareAlreadyExistsException(String message, Calendar calendar) {
        super(message, calendar);
    }

}
