/*
 * Unchecked, message-only error for a missing view calendar share.
 */
package com.valdador.pwfl.calendar.exception;

public class ViewCalendarShareNotFoundException extends RuntimeException {
    public ViewCalendarShareNotFoundException(String message) {
        super(message);
    }
}
