/*
 * Immutable request for a process event, with both dates kept as strings.
 */
package com.valdador.pwfl.calendar.event;

public record CreateProcessCalendarEvent(String processDefId, boolean allDay, String startDateTime,
                                         String endDateTime) {
}
