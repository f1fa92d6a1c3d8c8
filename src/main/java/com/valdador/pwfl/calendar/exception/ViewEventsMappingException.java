/*
 * Mapping error for view events, catchable as EventsMappingException with its Calendar.
 */
package com.valdador.pwfl.calendar.exception;

import com.valdador.pwfl.calendar.Calendar;

public class ViewEventsMappingException extends EventsMappingException {
    public ViewEventsMappingException(String message, Calendar calendar) {
        super(message, calendar);
    }
}
