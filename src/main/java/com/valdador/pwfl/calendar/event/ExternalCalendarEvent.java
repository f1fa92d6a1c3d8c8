package com.valdador.pwfl.calendar.event;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.SuperBuilder;

/**
 * Model klasy kalendarza - do komunikacji warstwa API <-> Front
 */
@Getter
@Setter
@EqualsAndHashCode
@ToString
@SuperBuilder
public final class ExternalCalendarEvent extends Event {

    /**
     * When non-null on the stored entity, the interval query treats the event as recurring and
     * checks only that it starts before the range end.
     */
    String recurrencePattern;

    /*
    timeZone == null means event was created in local time ex: 2023-05-01T08:00:00+02:00 or 2023-05-01T06:00:00 and timeZone will be null
            we can assume that server and user (creating event) time zone is the same
    timeZone == "Z"/UTC/GMT means that event was created in UTC time ex: 2023-05-01T06:00:00Z, timeZone = "Z" and "2023-05-01T06:00:00Z converted to local time -> 2023-05-01T08:00:00
    timeZone == ZonedDateTime code means that event was created in external time ex: 2023-05-01T08:00:00(local time)+00:00(event time zone) timeZone = "00:00" (server time zone is +02:00)
            we know time zone of event so we calculate corresponding time in local time ex: event's local and external time was the same, but our time zone is +02:00 so corresponding time is 2023-05-01T09:00:00
     */
    String timeZone;

}
