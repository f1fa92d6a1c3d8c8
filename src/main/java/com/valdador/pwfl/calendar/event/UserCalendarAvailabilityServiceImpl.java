/*
 * Decides whether a user is free during a UTC interval, in stages that stop at the first conflict
 * found. First a single DAO availability query runs, and if it reports false nothing else is
 * loaded. Otherwise the user's own recurring events and then the recurring events the user is
 * invited to are fetched. Each set is mapped to domain events, expanded into occurrences by the
 * recurrence helper, and tested against one shared overlap predicate. The all-day flag and the
 * excluded event id are passed unchanged to every DAO query.
 */
package com.valdador.pwfl.calendar.event;

import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.calendar.support.CalendarMapper;

import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.List;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import lombok.RequiredArgsConstructor;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@RequiredArgsConstructor(onConstructor = @__(@Autowired))
public class UserCalendarAvailabilityServiceImpl implements UserCalendarAvailabilityService {

    private final UserCalendarEventEntityDao eventDao;
    private final CalendarMapper calendarMapper;
    private final EventRruleHelper eventRruleHelper;

    @Override
    @Transactional
    public boolean isUserAvailableDuringInterval(User user, LocalDateTime fromDateTimeUtc,
                                                 LocalDateTime toDateTimeUtc, boolean allDay,
                                                 @Nullable Long excludedEventId) {
        boolean isUserAvailableIgnoringRecurringEvents = eventDao.isUserAvailableIgnoringRecurringEvents(user,
                fromDateTimeUtc, toDateTimeUtc, allDay, excludedEventId);
        if (!isUserAvailableIgnoringRecurringEvents) {
            return false;
        }

        return isUserAvailableForRecurringEventsDuringInterval(user, fromDateTimeUtc, toDateTimeUtc, allDay,
                excludedEventId);
    }

    private boolean isUserAvailableForRecurringEventsDuringInterval(User user, LocalDateTime fromDateTimeUtc,
                                                                    LocalDateTime toDateTimeUtc, boolean allDay,
                                                                    Long excludedEventId) {
        // The expansion window is widened by one day on each side, so an interval of 10:00 to
        // 11:00 expands occurrences from 10:00 the day before to 11:00 the day after. This yields
        // occurrences near the edges, and the predicate then applies the exact, unpadded bounds.
        var fromDateTimeOffset = fromDateTimeUtc
                .atOffset(ZoneOffset.UTC).minusDays(1);
        var toDateTimeOffset = toDateTimeUtc
                .atOffset(ZoneOffset.UTC).plusDays(1);

        // Built once from the original bounds and reused for both the owned and the invited lists,
        // so both are judged by the same overlap rule.
        var isEventDuringIntervalPredicate = isEventDuringIntervalPredicate(fromDateTimeUtc, toDateTimeUtc, allDay);

        List<UserCalendarEvent> recurringEventsOwnedByUser = eventDao.findRecurringEventsByUserAndInterval(user,
                        fromDateTimeUtc, toDateTimeUtc, allDay, excludedEventId)
                .stream()
                .map(calendarMapper::toUserCalendarEvent).toList();

        // anyMatch stops at the first overlapping occurrence, and the early return below means
        // invited events are only queried when no owned occurrence conflicts.
        boolean isUserEventDuringInterval = eventRruleHelper.handleRecurrenceEvents(recurringEventsOwnedByUser,
                        fromDateTimeOffset, toDateTimeOffset)
                .stream()
                .anyMatch(isEventDuringIntervalPredicate);
        if (isUserEventDuringInterval) {
            return false;
        }

        List<UserCalendarEvent> recurringEventsInvitedTo = eventDao.findRecurringEventsByInvitedUserAndInterval(user,
                        fromDateTimeUtc, toDateTimeUtc, allDay, excludedEventId)
                .stream()
                .map(calendarMapper::toUserCalendarEvent).toList();

        boolean isInvitedEventDuringInterval = eventRruleHelper.handleRecurrenceEvents(recurringEventsInvitedTo,
                        fromDateTimeOffset, toDateTimeOffset)
                .stream()
                .anyMatch(isEventDuringIntervalPredicate);

        return !isInvitedEventDuringInterval;
    }

    private Predicate<UserCalendarEvent> isEventDuringIntervalPredicate(LocalDateTime fromDateTimeUtc,
                                                                        LocalDateTime toDateTimeUtc, boolean allDay) {
        return event -> {
            // The inclusive comparison applies only when both the requested interval and the
            // occurrence are all-day; a mixed pair falls through to the strict rule.
            boolean isAllDay = allDay && event.isAllDay();
            if (isAllDay) {
                // Bounds are inclusive: for a request of 09:00 to 10:00, an all-day occurrence
                // ending exactly at 09:00 still counts as a conflict.
                return (event.getStartDateTimeUTC().isBefore(toDateTimeUtc)
                        || event.getStartDateTimeUTC().isEqual(toDateTimeUtc))
                        && (event.getEndDateTimeUTC().isAfter(fromDateTimeUtc)
                        || event.getEndDateTimeUTC().isEqual(fromDateTimeUtc));
            } else {
                // Bounds are strict, so back-to-back slots do not clash: an occurrence from 08:00
                // to 09:00 against a request of 09:00 to 10:00 gives end.isAfter(09:00) false,
                // meaning no conflict.
                return event.getStartDateTimeUTC().isBefore(toDateTimeUtc)
                        && event.getEndDateTimeUTC().isAfter(fromDateTimeUtc);
            }
        };
    }

}
