/*
 * Expands an iCalendar recurrence rule into concrete occurrences using the dmfs rfc5545 library.
 * The first getOccurrences turns a start and end into a duration in milliseconds and delegates to
 * the second. The second picks a time zone, adjusts the rule's UNTIL, anchors the rule at the
 * start, optionally fast-forwards to a lower bound, and collects instances up to an upper bound.
 * Each occurrence keeps the same duration, and any failure is rethrown as DateResolvingException.
 */
package com.valdador.pwfl.calendar.recurrence;

import com.valdador.pwfl.calendar.exception.DateResolvingException;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.TimeZone;

import org.dmfs.jems2.iterable.While;
import org.dmfs.rfc5545.DateTime;
import org.dmfs.rfc5545.Duration;
import org.dmfs.rfc5545.recur.RecurrenceRule;
import org.dmfs.rfc5545.recurrenceset.FastForwarded;
import org.dmfs.rfc5545.recurrenceset.OfRule;
import org.springframework.stereotype.Component;

@Component
public class RecurrenceDateResolver {

    public List<DateOccurrence> getOccurrences(LocalDateTime startDateTimeUtc,
                                               LocalDateTime endDateTimeUtc,
                                               boolean allDay,
                                               TimeZone timeZone,
                                               String recurrencePattern,
                                               OffsetDateTime fromDateTime,
                                               OffsetDateTime toDateTime,
                                               TimeZone userTimeZone) {
        long startDateTimestamp = startDateTimeUtc.toInstant(ZoneOffset.UTC).toEpochMilli();
        long endDateTimestamp = endDateTimeUtc.toInstant(ZoneOffset.UTC).toEpochMilli();
        // Duration is end minus start in epoch millis; for example, 10:00 to 11:30 gives
        // 5,400,000, which every occurrence reuses.
        long durationMillis = endDateTimestamp - startDateTimestamp;
        return getOccurrences(startDateTimeUtc, durationMillis, allDay, timeZone,
                recurrencePattern, fromDateTime, toDateTime, userTimeZone);
    }

    public List<DateOccurrence> getOccurrences(LocalDateTime startDateTimeUtc,
                                               long durationMillis,
                                               boolean allDay,
                                               TimeZone eventTimeZone,
                                               String recurrencePattern,
                                               OffsetDateTime fromDateTime,
                                               OffsetDateTime toDateTime,
                                               TimeZone userTimeZone) {
        try {
            TimeZone timeZone = getTimeZone(eventTimeZone, userTimeZone);
            // Parsing the pattern may throw; like any exception in this block, it is rethrown as
            // DateResolvingException by the catch below.
            RecurrenceRule recurrenceRule = new RecurrenceRule(recurrencePattern);
            DateTime untilDateTime = recurrenceRule.getUntil();

            // For all-day events, UNTIL becomes a date-only value with the same year, month and
            // day, dropping any time part.
            if (allDay && untilDateTime != null) {
                recurrenceRule.setUntil(new DateTime(untilDateTime.getYear(), untilDateTime.getMonth(), untilDateTime.getDayOfMonth()));
            } else if (!allDay && untilDateTime != null) {
                // For timed events, UNTIL is read as a UTC instant, moved one day later and set in
                // the resolved zone.
                LocalDateTime localUntilDateTime = LocalDateTime.ofInstant(Instant.ofEpochMilli(untilDateTime.getTimestamp()), ZoneOffset.UTC);
                recurrenceRule.setUntil(convertDateTime(localUntilDateTime.plusDays(1), false, timeZone));
            }

            DateTime startDateTime = convertDateTime(startDateTimeUtc, allDay, timeZone);
            // OfRule yields the rule's instances anchored at the converted start.
            OfRule ofRule = new OfRule(recurrenceRule, startDateTime);

            DateTime fromDateTimeConverted = Optional.ofNullable(fromDateTime)
                    .map(dateTime -> convertDateTime(dateTime, allDay, timeZone)).orElse(null);
            // Without an upper bound, the limit defaults to the start plus Duration(1, 1).
            DateTime toDateTimeConverted = Optional.ofNullable(toDateTime)
                    .map(dateTime -> convertDateTime(dateTime, allDay, timeZone))
                    .orElse(startDateTime.addDuration(new Duration(1, 1)));

            // With a lower bound, FastForwarded skips instances before it; otherwise iteration
            // begins at the rule's first instance.
            Iterable<DateTime> recurrences = fromDateTimeConverted != null
                    ? new FastForwarded(fromDateTimeConverted, ofRule)
                    : ofRule;

            List<DateOccurrence> dateInstances = new ArrayList<>();
            // While stops at the first instance not strictly before the upper bound, so the bound
            // is exclusive and an endless rule still terminates.
            for (DateTime occurrence : new While<>(candidate -> toDateTimeConverted.after(candidate), recurrences)) {
                // Start and end are read from the instance's epoch millis as UTC wall-clock
                // values; the end adds the fixed duration.
                DateOccurrence dateInstance = DateOccurrence.builder()
                        .startDateTimeUTC(LocalDateTime.ofInstant(
                                Instant.ofEpochMilli(occurrence.getTimestamp()), ZoneOffset.UTC))
                        .endDateTimeUTC(LocalDateTime.ofInstant(
                                Instant.ofEpochMilli(occurrence.getTimestamp() + durationMillis), ZoneOffset.UTC))
                        .allDay(allDay)
                        .build();
                dateInstances.add(dateInstance);
            }
            return dateInstances;
        } catch (Exception e) {
            throw new DateResolvingException(e);
        }
    }

    /**
     * All-day values become floating dates, with the month reduced by one because this DateTime
     * constructor takes zero-based months; timed values keep the UTC instant but carry the given
     * zone.
     */
    private DateTime convertDateTime(LocalDateTime localDateTime, boolean allDay, TimeZone timeZone) {
        if (allDay) {
            LocalDate localDate = localDateTime.toLocalDate();
            return new DateTime(localDate.getYear(), localDate.getMonthValue() - 1, localDate.getDayOfMonth());
        }
        long timestamp = localDateTime.toInstant(ZoneOffset.UTC).toEpochMilli();
        return new DateTime(timeZone, timestamp);
    }

    /**
     * Same as the LocalDateTime variant: all-day uses the offset's local date, and timed values
     * are normalised to the same instant in UTC.
     */
    private DateTime convertDateTime(OffsetDateTime offsetDateTime, boolean allDay, TimeZone timeZone) {
        if (allDay) {
            LocalDate localDate = offsetDateTime.toLocalDate();
            return new DateTime(localDate.getYear(), localDate.getMonthValue() - 1, localDate.getDayOfMonth());
        }
        long timestamp = offsetDateTime.atZoneSameInstant(ZoneOffset.UTC).toInstant().toEpochMilli();
        return new DateTime(timeZone, timestamp);
    }

    /**
     * Prefers the event zone, then the user zone, then the JVM default, so a non-null zone is
     * returned.
     */
    private TimeZone getTimeZone(TimeZone eventTimeZone, TimeZone userTimeZone) {
        if (eventTimeZone != null) {
            return eventTimeZone;
        }
        if (userTimeZone != null) {
            return userTimeZone;
        }
        return TimeZone.getDefault();
    }
}
