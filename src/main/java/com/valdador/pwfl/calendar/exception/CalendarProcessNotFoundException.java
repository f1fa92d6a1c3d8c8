/*
 * Unchecked, message-only error for a calendar process that is not found.
 */
package com.valdador.pwfl.calendar.exception;

public class CalendarProcessNotFoundException extends RuntimeException {
    public CalendarProcessNotFoundException(String message) {
        super(message);
    }
}
