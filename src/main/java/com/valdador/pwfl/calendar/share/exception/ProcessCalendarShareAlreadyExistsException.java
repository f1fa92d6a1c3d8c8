/*
 * Unchecked error marking an already existing process calendar share, carrying the affected
 * calendar through CalendarRuntimeException.
 */
package com.valdador.pwfl.calendar.share.exception;

import com.valdador.pwfl.calendar.Calendar;
import com.valdador.pwfl.calendar.exception.CalendarRuntimeException;

public class ProcessCalendarShareAlreadyExistsException extends CalendarRuntimeException {

    public ProcessCalendarShareAlreadyExistsException(String message, Calendar calendar) {
        super(message, calendar);
    }
}
