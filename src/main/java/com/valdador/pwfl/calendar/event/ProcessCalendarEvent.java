package com.valdador.pwfl.calendar.event;

import com.valdador.pwfl.calendar.CalendarVariable;
import com.valdador.pwfl.workflow.activity.ActivityState;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.SuperBuilder;

/**
 * Event of a process calendar, built from one row of the process search.
 */
@Getter
@Setter
@SuperBuilder
@ToString
public final class ProcessCalendarEvent extends Event {

    String processId;
    String activityId;
    List<String> performersIds;
    List<CalendarVariable> variables;
    ActivityState activityState;
    String titleMonth;
    String titleWeek;
    String titleDay;
}
