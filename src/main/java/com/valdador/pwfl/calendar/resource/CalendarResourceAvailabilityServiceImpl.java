/*
 * Decides whether a calendar resource is busy by checking process reservations first and calendar
 * events second, stopping at the first hit. Both checks query storage with an upper bound widened
 * by a day for all-day periods, then apply Period.overlaps to the candidates. Events are mapped to
 * UserCalendarEvent and have their recurrences expanded over the query window. One event, or a
 * single instance of it, may then be excluded before the overlap test. Two further methods hand
 * existence checks to DAOs.
 */
package com.valdador.pwfl.calendar.resource;

import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.calendar.Period;
import com.valdador.pwfl.calendar.UserCalendar;
import com.valdador.pwfl.calendar.event.EventRruleHelper;
import com.valdador.pwfl.calendar.event.UserCalendarEvent;
import com.valdador.pwfl.calendar.event.UserCalendarEventEntityDao;
import com.valdador.pwfl.calendar.processReservation.ProcessResourceReservationRepository;
import com.valdador.pwfl.calendar.processReservation.domain.CalendarResourceId;
import com.valdador.pwfl.calendar.user.UserCalendarMapper;

import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.List;
import java.util.Optional;

import lombok.RequiredArgsConstructor;

import org.jetbrains.annotations.Nullable;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@RequiredArgsConstructor
class CalendarResourceAvailabilityServiceImpl implements CalendarResourceAvailabilityService {

    private final UserCalendarEventEntityDao eventDao;

    private final UserCalendarMapper calendarMapper;

    private final EventRruleHelper eventRruleHelper;

    private final ProcessResourceReservationRepository processResourceReservationRepository;

    private final CalendarResourceEntityDao calendarResourceEntityDao;

    @Override
    @Transactional(readOnly = true)
    public boolean isResourceOccupiedDuringInterval(
            long resourceId,
            Period period,
            @Nullable CalendarResourceCheckEventExclusion eventExclusion
    ) {
        // Process reservations are checked first, so the event query and recurrence expansion run
        // only when no reservation overlaps.
        if (isResourceOccupiedByProcess(resourceId, period)) {
            return true;
        }
        return isResourceOccupiedByUserCalendarEvent(resourceId, period, eventExclusion);
    }

    private boolean isResourceOccupiedByProcess(long resourceId, Period period) {
        // For all-day periods the query end moves one day later; for example, an end at midnight
        // starting day N becomes midnight starting day N+1. The exact overlap test below still
        // uses the original, unwidened period.
        LocalDateTime toDateTimeFilter = period.allDay()
                ? period.endDateTimeUtc().plusDays(1)
                : period.endDateTimeUtc();
        return processResourceReservationRepository
                .findByResourceIdAndPeriod(
                        new CalendarResourceId(resourceId),
                        new Period(period.allDay(), period.startDateTimeUtc(), toDateTimeFilter)
                )
                .stream()
                .anyMatch(reservation -> period.overlaps(reservation.period()));
    }

    private boolean isResourceOccupiedByUserCalendarEvent(
            Long resourceId,
            Period period,
            CalendarResourceCheckEventExclusion eventExclusion
    ) {
        // Uses the same widened end as the process check.
        LocalDateTime toDateTimeFilter = period.allDay()
                ? period.endDateTimeUtc().plusDays(1)
                : period.endDateTimeUtc();
        List<UserCalendarEvent> userCalendarEvents = eventDao
                .findByResourceIdAndInterval(
                        resourceId,
                        period.startDateTimeUtc(),
                        toDateTimeFilter
                )
                .stream()
                .map(userCalendarEventEntity -> {
                    // An event without a calendar is still mapped, with a null calendar.
                    UserCalendar userCalendar = Optional.ofNullable(userCalendarEventEntity.getCalendar())
                            .map(calendarMapper::toUserCalendar)
                            .orElse(null);
                    return calendarMapper.toUserCalendarEvent(userCalendarEventEntity, userCalendar);
                })
                .toList();
        // Recurrence expansion uses the same end bound as the query.
        userCalendarEvents = eventRruleHelper.handleRecurrenceEvents(
                userCalendarEvents,
                period.startDateTimeUtc().atOffset(ZoneOffset.UTC),
                toDateTimeFilter.atOffset(ZoneOffset.UTC)
        );
        // With an exclusion, events with a different id always stay. For the excluded id, a null
        // exclusion start drops every instance; otherwise only the instance whose start, end and
        // all-day flag all match is dropped, so other occurrences of a recurring event still
        // count.
        if (eventExclusion != null) {
            userCalendarEvents = userCalendarEvents.stream()
                    .filter(userCalendarEvent -> {
                        if (!eventExclusion.getEvent().getId().equals(userCalendarEvent.getId())) {
                            return true;
                        }
                        if (eventExclusion.getStartDateTimeUTC() == null) {
                            return false;
                        }
                        return !userCalendarEvent.getStartDateTimeUTC().equals(eventExclusion.getStartDateTimeUTC())
                                || !userCalendarEvent.getEndDateTimeUTC().equals(eventExclusion.getEndDateTimeUTC())
                                || userCalendarEvent.isAllDay() != eventExclusion.isAllDay();
                    })
                    .toList();
        }
        // Each event's Period is built from its own all-day flag and UTC times and tested against
        // the requested period.
        return userCalendarEvents.stream()
                .anyMatch(event -> new Period(event.isAllDay(), event.getStartDateTimeUTC(), event.getEndDateTimeUTC())
                        .overlaps(period));
    }

    @Override
    public boolean hasAnyEventWithResource(User user, long resourceId) {
        // Delegates directly to the event DAO for the given user.
        return eventDao.hasAnyEventWithResource(user, resourceId);
    }

    @Override
    @Transactional(readOnly = true)
    public boolean isResourceUsedByEventOrProcessReservation(long resourceId) {
        // Delegates to the resource DAO inside a read-only transaction.
        return calendarResourceEntityDao.isResourceUsedByEventOrProcessReservation(resourceId);
    }
}
