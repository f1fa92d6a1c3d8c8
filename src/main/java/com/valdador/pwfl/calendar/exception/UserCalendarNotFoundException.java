/*
 * Not-found error for a user calendar, catchable as CalendarNotFoundException.
 */
package com.valdador.pwfl.calendar.exception;

public class UserCalendarNotFoundException extends CalendarNotFoundException {
    public UserCalendarNotFoundException(String message) {
        super(message);
    }
}
