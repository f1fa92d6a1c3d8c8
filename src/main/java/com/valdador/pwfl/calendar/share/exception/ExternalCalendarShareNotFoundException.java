/*
 * Unchecked error holding only a message, marking a missing external calendar share.
 */
package com.valdador.pwfl.calendar.share.exception;

public class ExternalCalendarShareNotFoundException extends RuntimeException {

    public ExternalCalendarShareNotFoundException(String message) {
        super(message);
    }
}
