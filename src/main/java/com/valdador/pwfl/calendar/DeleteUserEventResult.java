package com.valdador.pwfl.calendar;

/**
 * Possible outcomes of a request to delete a user calendar event.
 */
public enum DeleteUserEventResult {
    // the event has been deleted
    DELETED,
    // the event has been cancelled
    CANCELLED
}
