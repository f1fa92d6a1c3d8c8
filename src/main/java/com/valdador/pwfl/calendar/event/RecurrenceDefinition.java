package com.valdador.pwfl.calendar.event;

/**
 * Recurrence of a user calendar event: an RRULE pattern and the length of each occurrence in
 * minutes.
 */
public record RecurrenceDefinition(
        Integer durationMinutes,
        String recurrencePattern
) {

}
