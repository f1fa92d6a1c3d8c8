/*
 * Expands stored recurring events into concrete occurrences, and converts recurrence settings
 * between RruleDetailsDto and RFC 5545 rule strings via the dmfs library. On the read path,
 * handleRecurrenceEvents sends each event with a RecurrenceDefinition to RecurrenceDateResolver,
 * copies the event onto every resolved start and end, then drops copies that match a stored
 * exclusion. getRecurrenceDefinitionFromEventDto and getDtoFromRecurrenceDefinition map the DTO to
 * a rule string and back, and getLastInstanceDateOfRrule finds where a finite series ends. Every
 * dmfs DateTime here is built by convertToDateTime and so is read as UTC.
 */
package com.valdador.pwfl.calendar.event;

import com.valdador.pwfl.calendar.exception.DateResolvingException;
import com.valdador.pwfl.calendar.recurrence.DateOccurrence;
import com.valdador.pwfl.calendar.recurrence.RecurrenceDateResolver;

import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.TimeZone;
import java.util.stream.Stream;

import javax.annotation.Nullable;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.dmfs.rfc5545.DateTime;
import org.dmfs.rfc5545.Weekday;
import org.dmfs.rfc5545.optional.LastInstance;
import org.dmfs.rfc5545.recur.InvalidRecurrenceRuleException;
import org.dmfs.rfc5545.recur.RecurrenceRule;
import org.dmfs.rfc5545.recurrenceset.OfRule;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@RequiredArgsConstructor(onConstructor = @__(@Autowired))
@Slf4j
@Component
public class EventRruleHelper {
    /**
     * Zone of every dmfs DateTime built in convertToDateTime, so wall-clock fields are passed
     * through as UTC.
     */
    private static final ZoneId UTC_ZONE_ID = ZoneId.of("UTC");

    private final RecurrenceEventExclusionService recurrenceEventExclusionService;
    private final RecurrenceDateResolver recurrenceDateResolver;

    /**
     * Non-recurring events pass through unchanged; each recurring one is replaced by its filtered
     * occurrences, keeping input order, so a series whose rule fails to resolve simply vanishes.
     * The result is an unmodifiable list from Stream.toList.
     */
    public List<UserCalendarEvent> handleRecurrenceEvents(List<UserCalendarEvent> userCalendarEvents,
                                                          @Nullable OffsetDateTime fromDateTime,
                                                          @Nullable OffsetDateTime toDateTime) {
        return userCalendarEvents.stream()
                .flatMap(event -> {
                    if (event.getRecurrenceDefinition() != null) {
                        List<UserCalendarEvent> recurrenceEvents = getEventsFromRecurrenceEvent(event, fromDateTime, toDateTime);
                        return filterRecurrenceEvents(event.getId(), recurrenceEvents).stream();
                    } else {
                        return Stream.of(event);
                    }
                })
                .toList();
    }

    /**
     * Occurrences all share the series id, so exclusions are matched by value: an occurrence is
     * dropped when some exclusion has the same UTC start, UTC end and all-day flag. An exclusion
     * for 09:00–10:00 thus removes that occurrence but not one at 09:30–10:30. With no exclusions
     * the input list itself is returned.
     */
    private List<UserCalendarEvent> filterRecurrenceEvents(Long eventId, List<UserCalendarEvent> recurrenceEvents) {
        final List<UserCalendarEvent> filteredEvents = new ArrayList<>();
        List<RecurrenceEventExclusion> exclusions = recurrenceEventExclusionService.getRecurrenceEventExclusionsForEvent(eventId);
        if (exclusions.isEmpty()) {
            return recurrenceEvents;
        } else {
            recurrenceEvents.forEach(userCalendarEvent -> {
                if (exclusions.stream().noneMatch(exclusion -> exclusion.getStartDateTimeUTC().equals(userCalendarEvent.getStartDateTimeUTC())
                        && exclusion.getEndDateTimeUTC().equals(userCalendarEvent.getEndDateTimeUTC())
                        && exclusion.isAllDay() == userCalendarEvent.isAllDay())) {
                    filteredEvents.add(userCalendarEvent);
                }
            });
        }
        return filteredEvents;
    }

    /**
     * The duration reaches the resolver in milliseconds, e.g. 90 minutes becomes 90 * 60 * 1000 =
     * 5,400,000, and the event's zone id string is handed over as a TimeZone.
     */
    protected List<UserCalendarEvent> getEventsFromRecurrenceEvent(UserCalendarEvent event, @Nullable OffsetDateTime fromDateTime, @Nullable OffsetDateTime toDateTime) {
        try {
            List<DateOccurrence> dateOccurrences = recurrenceDateResolver.getOccurrences(
                    event.getStartDateTimeUTC(),
                    event.getRecurrenceDefinition().durationMinutes() * 60 * 1000,
                    event.isAllDay(),
                    TimeZone.getTimeZone(ZoneId.of(event.getTimeZone())),
                    event.getRecurrenceDefinition().recurrencePattern(),
                    fromDateTime,
                    toDateTime,
                    null);
            return dateOccurrences.stream()
                    .map(dateOccurrence -> buildUserCalendarEvent(event, dateOccurrence.getStartDateTimeUTC(), dateOccurrence.getEndDateTimeUTC()))
                    .toList();
        } catch (DateResolvingException e) {
            log.info("Invalid RRule: " + event.getRecurrenceDefinition().recurrencePattern());
            return Collections.emptyList();
        }
    }

    /**
     * dmfs months are zero-based, so March (3) is passed as 2; seconds are kept and nanoseconds
     * dropped.
     */
    private DateTime convertToDateTime(LocalDateTime localDateTime) {
        return new DateTime(TimeZone.getTimeZone(UTC_ZONE_ID), localDateTime.getYear(), localDateTime.getMonthValue() - 1, localDateTime.getDayOfMonth(),
                localDateTime.getHour(), localDateTime.getMinute(), localDateTime.getSecond());
    }

    /**
     * Adds the month offset back; only the fields are read, not the zone.
     */
    private LocalDateTime convertToLocalDateTime(DateTime dateTime) {
        return LocalDateTime.of(dateTime.getYear(), dateTime.getMonth() + 1, dateTime.getDayOfMonth(), dateTime.getHours(), dateTime.getMinutes(),
                dateTime.getSeconds());
    }

    /**
     * Copies the listed fields of the series onto the occurrence's start and end, keeping the
     * series id and a new RecurrenceDefinition with the same duration and pattern.
     */
    private UserCalendarEvent buildUserCalendarEvent(UserCalendarEvent sourceEvent, LocalDateTime eventStartDate, LocalDateTime eventEndDate) {
        return UserCalendarEvent.builder()
                .id(sourceEvent.getId())
                .calendar(sourceEvent.getCalendar())
                .title(sourceEvent.getTitle())
                .description(sourceEvent.getDescription())
                .allDay(sourceEvent.isAllDay())
                .startDateTimeUTC(eventStartDate)
                .endDateTimeUTC(eventEndDate)
                .recurrenceDefinition(new RecurrenceDefinition(sourceEvent.getRecurrenceDefinition().durationMinutes(), sourceEvent.getRecurrenceDefinition().recurrencePattern()))
                .owner(sourceEvent.getOwner())
                .participants(sourceEvent.getParticipants())
                .resourceIds(sourceEvent.getResourceIds())
                .cancelled(sourceEvent.isCancelled())
                .timeZone(sourceEvent.getTimeZone())
                .build();
    }

    /**
     * Frequency and interval always come from the DTO. Weekly rules add BYDAY from the weekday
     * names, monthly ones add BYMONTHDAY from the start date, and yearly ones add BYMONTH and
     * BYMONTHDAY from it, so a monthly series starting on the 31st gets BYMONTHDAY=31. The stored
     * duration is the given one or, when null, the start-to-end gap.
     */
    public RecurrenceDefinition getRecurrenceDefinitionFromEventDto(RruleDetailsDto rruleDetailsDto, LocalDateTime startDate, LocalDateTime endDate,
                                                                    @Nullable Integer duration, boolean fromResolveEndDate) throws InvalidRecurrenceRuleException {
        RecurrenceRule recurrenceRule = new RecurrenceRule(rruleDetailsDto.repeatEveryType().getValue());
        recurrenceRule.setInterval(rruleDetailsDto.repeatEveryNumber());
        if (rruleDetailsDto.repeatEveryType().equals(RepeatEveryType.WEEK)) {
            recurrenceRule.setByDayPart(resolveWeekdays(rruleDetailsDto.weekdays()));
        }
        if (rruleDetailsDto.repeatEveryType().equals(RepeatEveryType.MONTH)) {
            recurrenceRule.setByPart(RecurrenceRule.Part.BYMONTHDAY, new Integer[]{startDate.getDayOfMonth()});
        }
        if (rruleDetailsDto.repeatEveryType().equals(RepeatEveryType.YEAR)) {
            recurrenceRule.setByPart(RecurrenceRule.Part.BYMONTH, new Integer[]{startDate.getMonthValue()});
            recurrenceRule.setByPart(RecurrenceRule.Part.BYMONTHDAY, new Integer[]{startDate.getDayOfMonth()});
        }
        switch (rruleDetailsDto.repeatUntilType()) {
            case UNTIL_AFTER:
                // For end-date resolution the count is one lower, e.g. 5 occurrences become
                // COUNT=4; otherwise it is used as entered.
                recurrenceRule.setCount(fromResolveEndDate ? (rruleDetailsDto.repeatUntilAfter() - 1) : (rruleDetailsDto.repeatUntilAfter()));
                break;
            case UNTIL_DAY:
                // ISO_DATE also accepts an offset suffix such as the Z written by
                // getDtoFromRecurrenceDefinition; the until is that day's midnight in UTC.
                LocalDate repeatUntilDay = LocalDate.parse(rruleDetailsDto.repeatUntilDay(), DateTimeFormatter.ISO_DATE);
                recurrenceRule.setUntil(convertToDateTime(repeatUntilDay.atStartOfDay()));
                break;
            // Clears both end conditions, then falls into default, which only breaks.
            case NEVER:
                recurrenceRule.setCount(0);
                recurrenceRule.setUntil(null);
            default:
                break;
        }
        // Truncated to whole minutes: 09:00 to 10:30:45 gives 90.
        if (duration == null) {
            Duration durationFromDates = Duration.between(startDate, endDate);
            duration = (int) durationFromDates.toMinutes();
        }
        return new RecurrenceDefinition(duration, recurrenceRule.toString());
    }

    /**
     * Position 0 gives a plain weekday such as MO, not an ordinal like 2MO. Names must match
     * exactly, case included; anything else maps to -1, matches no case and is dropped, and a null
     * list yields an empty one.
     */
    private List<RecurrenceRule.WeekdayNum> resolveWeekdays(List<String> weekdays) {
        List<RecurrenceRule.WeekdayNum> result = new ArrayList<>();
        if (weekdays == null) {
            return result;
        }
        weekdays.forEach(weekday -> {
            int dayIndex = switch (weekday) {
                case "Monday" -> 0;
                case "Tuesday" -> 1;
                case "Wednesday" -> 2;
                case "Thursday" -> 3;
                case "Friday" -> 4;
                case "Saturday" -> 5;
                case "Sunday" -> 6;
                default -> -1;
            };
            switch (dayIndex) {
                case 0:
                    result.add(new RecurrenceRule.WeekdayNum(0, Weekday.MO));
                    break;
                case 1:
                    result.add(new RecurrenceRule.WeekdayNum(0, Weekday.TU));
                    break;
                case 2:
                    result.add(new RecurrenceRule.WeekdayNum(0, Weekday.WE));
                    break;
                case 3:
                    result.add(new RecurrenceRule.WeekdayNum(0, Weekday.TH));
                    break;
                case 4:
                    result.add(new RecurrenceRule.WeekdayNum(0, Weekday.FR));
                    break;
                case 5:
                    result.add(new RecurrenceRule.WeekdayNum(0, Weekday.SA));
                    break;
                case 6:
                    result.add(new RecurrenceRule.WeekdayNum(0, Weekday.SU));
                    break;
            }
        });
        return result;
    }

    /**
     * Ordinal positions are ignored, so 2MO comes back as Monday.
     */
    private List<String> resolveWeekdaysFromRrule(List<RecurrenceRule.WeekdayNum> weekdays) {
        List<String> result = new ArrayList<>();
        weekdays.forEach(weekday -> {
            switch (weekday.weekday) {
                case MO:
                    result.add("Monday");
                    break;
                case TU:
                    result.add("Tuesday");
                    break;
                case WE:
                    result.add("Wednesday");
                    break;
                case TH:
                    result.add("Thursday");
                    break;
                case FR:
                    result.add("Friday");
                    break;
                case SA:
                    result.add("Saturday");
                    break;
                case SU:
                    result.add("Sunday");
                    break;
            }
        });
        return result;
    }

    /**
     * Takes the rule's last instance from the start, adds a day when repeatUntilDay is set, then
     * adds the duration. A last instance at 09:00 with 60 minutes gives 10:00 that day, or 10:00
     * the next day with repeatUntilDay.
     */
    public LocalDateTime getLastInstanceDateOfRrule(RecurrenceDefinition recurrenceDefinition, LocalDateTime localStartDate, boolean repeatUntilDay)
            throws InvalidRecurrenceRuleException {
        DateTime startDate = convertToDateTime(localStartDate);
        LastInstance lastInstance = new LastInstance(new OfRule(new RecurrenceRule(recurrenceDefinition.recurrencePattern()), startDate));
        DateTime lastInstanceDateTime = lastInstance.value();
        return convertToLocalDateTime(lastInstanceDateTime).plusDays(repeatUntilDay ? 1 : 0).plusMinutes(recurrenceDefinition.durationMinutes());
    }

    /**
     * Reads back frequency, interval and BYDAY names but not BYMONTH or BYMONTHDAY, which the
     * rebuild takes from the start date again. COUNT wins over UNTIL; with neither, the type stays
     * NEVER with count 0 and no until day, and no BYDAY gives null weekdays.
     */
    public RruleDetailsDto getDtoFromRecurrenceDefinition(RecurrenceDefinition recurrenceDefinition) throws InvalidRecurrenceRuleException {
        RecurrenceRule recurrenceRule = new RecurrenceRule(recurrenceDefinition.recurrencePattern());
        RepeatEveryType repeatEveryType = RepeatEveryType.fromValue(recurrenceRule.getFreq());

        List<String> weekdays = CollectionUtils.isEmpty(recurrenceRule.getByDayPart()) ? null : resolveWeekdaysFromRrule(recurrenceRule.getByDayPart());

        RepeatUntilType repeatUntilType = RepeatUntilType.NEVER;
        String repeatUntilDay = null;
        int repeatUntilAfter = 0;
        if (recurrenceRule.getCount() != null) {
            repeatUntilType = RepeatUntilType.UNTIL_AFTER;
            repeatUntilAfter = recurrenceRule.getCount();
        } else if (recurrenceRule.getUntil() != null) {
            repeatUntilType = RepeatUntilType.UNTIL_DAY;
            OffsetDateTime repeatUntilDayOffset = OffsetDateTime.of(convertToLocalDateTime(recurrenceRule.getUntil()), ZoneOffset.UTC);
            // ISO_DATE on an OffsetDateTime appends the offset, so the date gets a trailing Z and
            // loses its time of day.
            repeatUntilDay = repeatUntilDayOffset.format(DateTimeFormatter.ISO_DATE);
        }
        return new RruleDetailsDto(recurrenceRule.getInterval(),
                repeatEveryType,
                weekdays,
                repeatUntilType,
                repeatUntilDay,
                repeatUntilAfter);
    }
}
