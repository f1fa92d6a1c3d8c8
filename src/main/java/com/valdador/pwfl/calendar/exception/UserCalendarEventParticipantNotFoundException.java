/*
 * Unchecked, message-only error for a missing participant of a user calendar event.
 */
package com.valdador.pwfl.calendar.exception;

public class UserCalendarEventParticipantNotFoundException extends RuntimeException {
    public UserCalendarEventParticipantNotFoundException(String message) {
        super(message);
    }
}
