/*
 * Unchecked, message-only error for a missing process calendar share.
 */
package com.valdador.pwfl.calendar.exception;

public class ProcessCalendarShareNotFoundException extends RuntimeException {
    public ProcessCalendarShareNotFoundException(String message) {
        super(message);
    }
}
