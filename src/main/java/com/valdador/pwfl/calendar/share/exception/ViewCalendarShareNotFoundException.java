/*
 * Unchecked error with a message only, thrown when a view share id is unknown.
 */
package com.valdador.pwfl.calendar.share.exception;

public class ViewCalendarShareNotFoundException extends RuntimeException {

    public ViewCalendarShareNotFoundException(String message) {
        super(message);
    }
}
