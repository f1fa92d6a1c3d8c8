/*
 * Unchecked, message-only error for a missing user calendar share.
 */
package com.valdador.pwfl.calendar.exception;

public class UserCalendarShareNotFoundException extends RuntimeException {

    public UserCalendarShareNotFoundException(String message) {
        super(message);
    }
}
