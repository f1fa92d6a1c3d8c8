/*
 * Unchecked, message-only error for a missing recurrence event exclusion.
 */
package com.valdador.pwfl.calendar.exception;

public class RecurrenceEventExclusionNotFoundException extends RuntimeException {
    public RecurrenceEventExclusionNotFoundException(String message) {
        super(message);
    }
}
