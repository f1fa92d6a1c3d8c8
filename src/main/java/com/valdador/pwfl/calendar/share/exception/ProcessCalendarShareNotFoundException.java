/*
 * Unchecked error holding only a message for a missing process calendar share.
 */
package com.valdador.pwfl.calendar.share.exception;

public class ProcessCalendarShareNotFoundException extends RuntimeException {

    public ProcessCalendarShareNotFoundException(String message) {
        super(message);
    }
}
