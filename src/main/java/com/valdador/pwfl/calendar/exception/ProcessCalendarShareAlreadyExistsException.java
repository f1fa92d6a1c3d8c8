/*
 * Reports a duplicate process calendar share and carries the affected Calendar.
 */
package com.valdador.pwfl.calendar.exception;

import com.valdador.pwfl.calendar.Calendar;

public class ProcessCalendarShareAlreadyExistsException extends CalendarRuntimeException {
    public ProcessCalendarShareAlreadyExistsException(String message, Calendar calendar) {
        super(message, calendar);
    }
}
