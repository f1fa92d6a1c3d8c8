/*
 * Reads a calendar's configured duration in minutes, dispatching on whether it is a view calendar
 * or a process calendar; any other kind throws IllegalArgumentException.
 */
package com.valdador.pwfl.calendar.support;

import com.valdador.pwfl.calendar.Calendar;
import com.valdador.pwfl.calendar.ProcessCalendar;
import com.valdador.pwfl.calendar.ViewCalendar;

import java.time.Duration;

import org.springframework.stereotype.Component;

@Component
public class EventDurationResolver {

	public long resolveCalendarDurationMinutes(Calendar calendar) {
		if (calendar instanceof ViewCalendar) {
			return resolveCalendarDurationMinutes((ViewCalendar) calendar);
		}

		if (calendar instanceof ProcessCalendar) {
			return resolveCalendarDurationMinutes((ProcessCalendar) calendar);
		}

		throw new IllegalArgumentException("Unsupported calendar type");
	}

	/**
	 * A missing duration counts as zero. For all-day calendars a span of at least one day is
	 * shortened by a day, so 2880 minutes gives 1440 while 1439 stays 1439.
	 */
	private long resolveCalendarDurationMinutes(ViewCalendar viewCalendar) {
		if (viewCalendar.getDurationMinutes() == null) {
			return 0L;
		}

		Duration duration = Duration.ofMinutes(viewCalendar.getDurationMinutes());
		if (viewCalendar.isAllDay() && duration.toDays() >= 1) {
			duration = duration.minusDays(1);
		}
		return duration.toMinutes();
	}

	/**
	 * Applies the same rules as the view-calendar variant.
	 */
	private long resolveCalendarDurationMinutes(ProcessCalendar processCalendar) {
		if (processCalendar.getDurationMinutes() == null) {
			return 0L;
		}

		Duration duration = Duration.ofMinutes(processCalendar.getDurationMinutes());
		if (processCalendar.isAllDay() && duration.toDays() >= 1) {
			duration = duration.minusDays(1);
		}
		return duration.toMinutes();
	}

}
