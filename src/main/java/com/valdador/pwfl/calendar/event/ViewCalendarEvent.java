/*
 * Calendar-view event that adds process, activity, variables and per-view titles to Event; Lombok
 * generates accessors, builder and equality, and that equality compares only these fields, not
 * inherited ones.
 */
package com.valdador.pwfl.calendar.event;

import com.valdador.pwfl.calendar.CalendarVariable;

import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.SuperBuilder;

/**
 * Used for calendar view
 */
@Getter
@Setter
@SuperBuilder
@ToString
@EqualsAndHashCode
public final class ViewCalendarEvent extends Event {

	String processId;
	String activityId;
	List<CalendarVariable> variables;
	String titleMonth;
	String titleWeek;
	String titleDay;
	String processKey;
	String activityKey;
	boolean canBeExecuted;

}
