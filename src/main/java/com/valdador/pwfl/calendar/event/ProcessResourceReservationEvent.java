package com.valdador.pwfl.calendar.event;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.SuperBuilder;

/**
 * Event showing a process reservation of a calendar resource.
 */
@Getter
@Setter
@SuperBuilder
@ToString
public final class ProcessResourceReservationEvent extends Event {

    String processId;
    String activityId;
    long resourceId;
}
