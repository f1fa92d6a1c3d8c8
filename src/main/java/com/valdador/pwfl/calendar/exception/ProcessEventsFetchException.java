/*
 * Fetch error for process events, catchable as EventsFetchException together with its Calendar.
 */
package com.valdador.pwfl.calendar.exception;

import com.valdador.pwfl.calendar.Calendar;

public class ProcessEventsFetchException extends EventsFetchException {

    public ProcessEventsFetchException(String message, Calendar calendar) {
        super(message, calendar);
    }
}
