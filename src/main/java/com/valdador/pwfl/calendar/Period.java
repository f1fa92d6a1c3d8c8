/*
 * Time span stored as UTC local date-times, with an all-day flag. It is checked on construction
 * and can be tested for overlap with another span. The date and offset constructors all feed the
 * canonical constructor. That constructor rejects null ends, cuts all-day ends to midnight and
 * rejects a start after the end, while equal ends are allowed. overlaps chooses a rule first by
 * this span's flag and then by the other's. All-day spans count whole days inclusively, and timed
 * spans use strict bounds, so spans that only touch do not overlap.
 */
package com.valdador.pwfl.calendar;

import com.valdador.pwfl.calendar.processReservation.exception.StartDateAfterEndDateException;
import com.valdador.pwfl.support.ParametrizedEmptyPropertyException;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;

public record Period(boolean allDay, LocalDateTime startDateTimeUtc, LocalDateTime endDateTimeUtc) {

    /**
     * Always all-day, so each date becomes midnight of that day.
     */
    public Period(final LocalDate startDate, final LocalDate endDate) {
        this(true, startDate.atStartOfDay(), endDate.atStartOfDay());
    }

    public Period(final boolean allDay, final OffsetDateTime startDateTime, final OffsetDateTime endDateTime) {
        // Converts each instant to UTC before dropping the offset, so 01:00 at +02:00 becomes
        // 23:00 of the previous day. With allDay set, that shifted date is the one kept.
        this(allDay, startDateTime.atZoneSameInstant(ZoneOffset.UTC).toLocalDateTime(), endDateTime.atZoneSameInstant(ZoneOffset.UTC).toLocalDateTime());
    }

    public Period {
        if (startDateTimeUtc == null) {
            throw new ParametrizedEmptyPropertyException("startDateTimeUtc");
        }
        if (endDateTimeUtc == null) {
            throw new ParametrizedEmptyPropertyException("endDateTimeUtc");
        }
        // Truncation runs before the order check, so two times on the same day pass as an equal
        // start and end.
        if (allDay) {
            startDateTimeUtc = startDateTimeUtc.toLocalDate().atStartOfDay();
            endDateTimeUtc = endDateTimeUtc.toLocalDate().atStartOfDay();
        }
        if (startDateTimeUtc.isAfter(endDateTimeUtc))
            throw new StartDateAfterEndDateException();
    }

    public boolean overlaps(final Period otherPeriod) {
        return allDay ? overlapsForAllDayPeriod(otherPeriod) : overlapsForNotAllDayPeriod(otherPeriod);
    }

    private boolean overlapsForAllDayPeriod(final Period otherPeriod) {
        if (otherPeriod.allDay) {
            LocalDate fromDateTimeFilter = startDateTimeUtc.toLocalDate();
            LocalDate toDateTimeFilter = endDateTimeUtc.toLocalDate();

            LocalDate otherPeriodStartDate = otherPeriod.startDateTimeUtc.toLocalDate();
            LocalDate otherPeriodEndDate = otherPeriod.endDateTimeUtc.toLocalDate();
            // Both ends are inclusive, so a span starting on this span's last day still overlaps
            // it.
            return (otherPeriodStartDate.isBefore(toDateTimeFilter) || otherPeriodStartDate.isEqual(toDateTimeFilter))
                && (otherPeriodEndDate.isAfter(fromDateTimeFilter) || otherPeriodEndDate.isEqual(fromDateTimeFilter));
        } else {
            LocalDateTime fromDateTimeFilter = startDateTimeUtc.toLocalDate().atStartOfDay();
            // The end bound is the midnight after the last day, so a timed span from 22:00 to
            // 23:30 on that day overlaps, while one starting exactly at that next midnight does
            // not.
            LocalDateTime toDateTimeFilter = endDateTimeUtc.toLocalDate().plusDays(1).atStartOfDay();

            return otherPeriod.startDateTimeUtc.isBefore(toDateTimeFilter) && otherPeriod.endDateTimeUtc.isAfter(fromDateTimeFilter);
        }
    }

    private boolean overlapsForNotAllDayPeriod(final Period otherPeriod) {
        if (otherPeriod.allDay) {
            LocalDateTime otherPeriodStartDate = otherPeriod.startDateTimeUtc;
            // Adds a day to the other span's end so that its last day is covered in full.
            LocalDateTime eventEndDateTime = otherPeriod.endDateTimeUtc.plusDays(1);

            return otherPeriodStartDate.isBefore(endDateTimeUtc) && eventEndDateTime.isAfter(startDateTimeUtc);
        } else {
            return otherPeriod.startDateTimeUtc.isBefore(endDateTimeUtc) && otherPeriod.endDateTimeUtc.isAfter(startDateTimeUtc);
        }
    }

}
