/*
 * Plain data holder for one calendar event, with Lombok generating accessors, both constructors
 * and a builder.
 */
package com.valdador.pwfl.calendar.ical;

import java.time.LocalDateTime;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class ICalEvent {

    private String name;
    private String description;
    /**
     * LocalDateTime carries no zone or offset, so the UTC meaning of these two fields rests on
     * whoever fills them.
     */
    private LocalDateTime startDateTimeUTC;
    private LocalDateTime endDateTimeUTC;
    private boolean allDay = false;
    private String timeZone;
    private String recurrencePattern;

}
