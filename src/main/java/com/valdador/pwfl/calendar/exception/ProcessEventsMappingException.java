/*
 * Mapping error for process events, catchable as EventsMappingException together with its
 * Calendar.
 */
package com.valdador.pwfl.calendar.exception;

import com.valdador.pwfl.calendar.Calendar;

public class ProcessEventsMappingException extends EventsMappingException {

    public ProcessEventsMappingException(String message, Calendar calendar) {
        super(message, calendar);
    }
}
