/*
 * Unchecked error holding only a message for a missing user calendar share.
 */
package com.valdador.pwfl.calendar.share.exception;

public class UserCalendarShareNotFoundException extends RuntimeException {

    public UserCalendarShareNotFoundException(String message) {
        super(message);
    }
}
