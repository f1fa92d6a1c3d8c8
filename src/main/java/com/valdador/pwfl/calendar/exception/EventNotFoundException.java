/*
 * Unchecked, message-only error for an event that cannot be found.
 */
package com.valdador.pwfl.calendar.exception;

public class EventNotFoundException extends RuntimeException {
    public EventNotFoundException(String message) {
        super(message);
    }
}
