/*
 * Unchecked, message-only error for a calendar operation that is not permitted.
 */
package com.valdador.pwfl.calendar.exception;

public class UnauthorizedCalendarOperationException extends RuntimeException {
    public UnauthorizedCalendarOperationException(String message) {
        super(message);
    }
}
