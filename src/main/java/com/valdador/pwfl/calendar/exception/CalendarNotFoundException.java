/*
 * Unchecked not-found error for a calendar, extended by the process, view, user and external
 * variants.
 */
package com.valdador.pwfl.calendar.exception;

public class CalendarNotFoundException extends RuntimeException {
    public CalendarNotFoundException(String message) {
        super(message);
    }
}
