/*
 * Unchecked error marking an already existing external calendar share, carrying the affected
 * calendar through CalendarRuntimeException.
 */
package com.valdador.pwfl.calendar.share.exception;

import com.valdador.pwfl.calendar.Calendar;
import com.valdador.pwfl.calendar.exception.CalendarRuntimeException;

public class ExternalCalendarShareAlreadyExistsException extends CalendarRuntimeException {

    public ExternalCalendarShareAlreadyExistsException(String message, Calendar calendar) {
        super(message, calendar);
    }
}
