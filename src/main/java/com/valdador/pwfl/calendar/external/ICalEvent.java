/*
 * Mutable holder for one parsed iCal event, with start and end in UTC local time and the raw RRULE
 * text. ICalParserService fills it through the builder.
 */
package com.valdador.pwfl.calendar.external;

import java.time.LocalDateTime;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Builder
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
class ICalEvent {

    private String name;
    private String description;
    private LocalDateTime startDateTimeUTC;
    private LocalDateTime endDateTimeUTC;
    private boolean allDay = false;
    /**
     * Null when the event's start is a floating local time.
     */
    private String timeZone;
    private String recurrencePattern;

}
