package com.valdador.pwfl.calendar.resource;

import com.valdador.pwfl.calendar.event.Event;

import java.time.LocalDateTime;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * This class describes an excluded event for which reservations should be ignored during resource allocation control.
 * We only need the event, but for edge cases we need data which describes exact date (as UTC) for recurring events.
 */
@AllArgsConstructor
@Getter
@Setter
@NoArgsConstructor
@Builder
public class CalendarResourceCheckEventExclusion {
    private Event event;
    private boolean allDay;
    private LocalDateTime startDateTimeUTC;
    private LocalDateTime endDateTimeUTC;


    /**
     * Convenience constructor for the common case where only the event matters. The all-day flag
     * stays false and both UTC bounds stay null, so callers that need a single occurrence of a
     * recurring event must use the builder instead.
     */
    public CalendarResourceCheckEventExclusion(Event event) {
        this.event = event;
    }
}
