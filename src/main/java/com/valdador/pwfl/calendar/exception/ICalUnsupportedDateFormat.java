/*
 * Unchecked, message-only error for an iCal date format that is not supported.
 */
package com.valdador.pwfl.calendar.exception;

public class ICalUnsupportedDateFormat extends RuntimeException {
    public ICalUnsupportedDateFormat(String message) {
        super(message);
    }
}
