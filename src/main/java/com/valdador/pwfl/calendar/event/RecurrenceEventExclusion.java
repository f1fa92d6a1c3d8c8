package com.valdador.pwfl.calendar.event;

import java.time.LocalDateTime;

import lombok.Builder;
import lombok.Value;

/**
 * One occurrence removed from a recurring event's series; the event is carried as an id.
 */
@Value
@Builder
public class RecurrenceEventExclusion {

    Long id;
    boolean allDay;
    LocalDateTime startDateTimeUTC;
    LocalDateTime endDateTimeUTC;
    Long eventId;
}
