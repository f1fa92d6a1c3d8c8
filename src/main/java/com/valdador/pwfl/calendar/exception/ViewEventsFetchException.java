/*
 * Fetch error for view events, catchable as EventsFetchException.
 */
package com.valdador.pwfl.calendar.exception;

import com.valdador.pwfl.calendar.Calendar;

public class ViewEventsFetchException extends EventsFetchException {
    public ViewEventsFetchException(String message, Calendar calendar) {
        super(message, calendar);
    }
}
