/*
 * Maps each scheduling unit to an audit key, to a calendar-aware way of advancing a Joda DateTime,
 * and to a fixed-length estimate in milliseconds. Callers pick a constant, then use addPeriod for
 * exact next-run times and estimateMilliseconds for approximate durations.
 */
package com.talrarex.database.scheduledTasks;

import java.util.concurrent.TimeUnit;
import java.util.function.BiFunction;
import java.util.function.Function;

import lombok.AllArgsConstructor;
import lombok.Getter;

import org.joda.time.DateTime;

@AllArgsConstructor
public enum PeriodUnit {
	MINUTES("minute", DateTime::plusMinutes, TimeUnit.MINUTES::toMillis),
	HOURS("hour", DateTime::plusHours, TimeUnit.HOURS::toMillis),
	DAYS("day", DateTime::plusDays, TimeUnit.DAYS::toMillis),
	/**
	 * The MONTHS and YEARS estimates assume 30-day months and 365-day years, so they can differ
	 * from what addPeriod gives on the calendar. For example, MONTHS.estimateMilliseconds(2) = 2 ×
	 * 30 × 86,400,000 = 5,184,000,000.
	 */
	MONTHS("month", DateTime::plusMonths, periodValue -> 30 * TimeUnit.DAYS.toMillis(periodValue)),
	YEARS("year", DateTime::plusYears, periodValue -> 365 * TimeUnit.DAYS.toMillis(periodValue));

	@Getter
	private final String auditKey;
	private final BiFunction<DateTime, Integer, DateTime> adder;
	private final Function<Long, Long> millisecondsEstimator;

	public DateTime addPeriod(DateTime next, long period) {
		// Math.toIntExact throws ArithmeticException when the period does not fit in an int,
		// because the Joda plus methods take int amounts.
		return adder.apply(next, Math.toIntExact(period));
	}

	public long estimateMilliseconds(long periodValue) {
		return millisecondsEstimator.apply(periodValue);
	}

}
