package com.valdador.pwfl.calendar.event;

import com.valdador.pwfl.calendar.Calendar;

import java.time.LocalDateTime;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.SuperBuilder;

/**
 * Common part of all calendar events; start and end are held in UTC.
 */
@Getter
@Setter
@ToString
@SuperBuilder
public abstract class Event {

    private Long id;
    private Calendar calendar;
    private String title;
    private String description;
    private boolean allDay;
    private LocalDateTime startDateTimeUTC;
    private LocalDateTime endDateTimeUTC;
    private EventDisplay eventDisplay;

    protected Event(Long id) {
        this.id = id;
    }
}
