/*
 * Unchecked, message-only error for a missing external calendar share; it carries no Calendar.
 */
package com.valdador.pwfl.calendar.exception;

public class ExternalCalendarShareNotFoundException extends RuntimeException {
    public ExternalCalendarShareNotFoundException(String message) {
        super(message);
    }
}
