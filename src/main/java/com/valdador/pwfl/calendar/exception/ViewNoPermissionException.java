/*
 * A missing view permission is reported as an EventsFetchException, so fetch-failure handlers also
 * catch it.
 */
package com.valdador.pwfl.calendar.exception;

import com.valdador.pwfl.calendar.Calendar;

public class ViewNoPermissionException extends EventsFetchException {

    public ViewNoPermissionException(final String message, final Calendar calendar) {
        super(message, calendar);
    }
}
