/*
 * Decides whether a user is free during a UTC interval by checking their events in three passes
 * that stop at the first conflict. A database query covers non-recurring events first. Then the
 * recurring events the user owns, and after them the recurring events the user is invited to, are
 * loaded, mapped to calendar events, expanded into occurrences by the recurrence helper and tested
 * against the interval in memory. The same excluded event id goes to every query, so one event can
 * be left out of all three passes.
 */
package com.valdador.pwfl.calendar.user;

import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.calendar.event.EventRruleHelper;
import com.valdador.pwfl.calendar.event.UserCalendarEvent;
import com.valdador.pwfl.calendar.event.UserCalendarEventEntityDao;
import com.valdador.pwfl.calendar.user.api.UserCalendarAvailabilityService;

import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.List;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.experimental.FieldDefaults;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@FieldDefaults(level = AccessLevel.PRIVATE, makeFinal = true)
@AllArgsConstructor(onConstructor_ = @Autowired)
public class UserCalendarAvailabilityServiceImpl implements UserCalendarAvailabilityService {
	// DAOs
	private final UserCalendarEventEntityDao eventDao;

	// Mappers
	private final UserCalendarMapper calendarMapper;

	// Helpers
	private final EventRruleHelper eventRruleHelper;


	/**
	 * Returns true only when no pass finds an overlap; a false from the non-recurring query
	 * returns at once, before any recurring events are loaded.
	 */
	@Override
	@Transactional
	public boolean isUserAvailableDuringInterval(final User user,
												 final LocalDateTime fromDateTimeUtc,
												 final LocalDateTime toDateTimeUtc,
												 final boolean allDay,
												 @Nullable final Long excludedEventId) {
		// Check non-recurring events
		final boolean isUserAvailableIgnoringRecurringEvents = eventDao.isUserAvailableIgnoringRecurringEvents(
				user,
				fromDateTimeUtc,
				toDateTimeUtc,
				allDay,
				excludedEventId
		);

		if (!isUserAvailableIgnoringRecurringEvents) {
			return false;
		}

		// Check recurring events
		return isUserAvailableForRecurringEventsDuringInterval(user, fromDateTimeUtc, toDateTimeUtc, allDay, excludedEventId);
	}

	private boolean isUserAvailableForRecurringEventsDuringInterval(final User user,
																	final LocalDateTime fromDateTimeUtc,
																	final LocalDateTime toDateTimeUtc,
																	final boolean allDay,
																	final Long excludedEventId) {
		// Widen the range used for expanding recurrences by one day on each side.
		final OffsetDateTime fromDateTimeOffset = fromDateTimeUtc.atOffset(ZoneOffset.UTC).minusDays(1);
		// The predicate still compares against the exact, unwidened interval, so the extra day
		// only lets the helper emit more occurrences near the edges, which are then filtered out;
		// a request from 09:00 to 10:00 expands occurrences from 09:00 on the previous day to
		// 10:00 on the next.
		final OffsetDateTime toDateTimeOffset = toDateTimeUtc.atOffset(ZoneOffset.UTC).plusDays(1);

		// Predicate to check if an event is during a given interval.
		final Predicate<UserCalendarEvent> isEventDuringIntervalPredicate = isEventDuringIntervalPredicate(fromDateTimeUtc, toDateTimeUtc, allDay);


		// Check events owned by the user
		final List<UserCalendarEvent> recurringEventsOwnedByUser = eventDao
				.findRecurringEventsByUserAndInterval(user, fromDateTimeUtc, toDateTimeUtc, allDay, excludedEventId)
				.stream()
				.map(calendarMapper::toUserCalendarEvent)
				.toList();

		// Owned recurring events are tested before invited ones, and a conflict here returns false
		// without querying invitations.
		final boolean isUserEventDuringInterval = eventRruleHelper
				.handleRecurrenceEvents(recurringEventsOwnedByUser, fromDateTimeOffset, toDateTimeOffset)
				.stream()
				.anyMatch(isEventDuringIntervalPredicate);

		if (isUserEventDuringInterval) {
			return false;
		}


		// Check events the user was invited to
		final List<UserCalendarEvent> recurringEventsInvitedTo = eventDao
				.findRecurringEventsByInvitedUserAndInterval(user, fromDateTimeUtc, toDateTimeUtc, allDay, excludedEventId)
				.stream()
				.map(calendarMapper::toUserCalendarEvent)
				.toList();

		final boolean isInvitedEventDuringInterval = eventRruleHelper
				.handleRecurrenceEvents(recurringEventsInvitedTo, fromDateTimeOffset, toDateTimeOffset)
				.stream()
				.anyMatch(isEventDuringIntervalPredicate);


		// Reaching this line means no owned occurrence overlapped, so the answer now depends only
		// on the invitations.
		return !isInvitedEventDuringInterval;
	}

	/**
	 * Builds the overlap test against the unwidened interval. When both the request and the event
	 * are all-day, touching boundaries count as overlap, so an event ending at 10:00 clashes with
	 * a request starting at 10:00. In every other case the comparisons are strict and that pair
	 * does not clash. An event from 09:00 to 11:00 against a request from 10:00 to 12:00 does
	 * clash, since 09:00 is before 12:00 and 11:00 is after 10:00.
	 */
	private Predicate<UserCalendarEvent> isEventDuringIntervalPredicate(final LocalDateTime fromDateTimeUtc,
																		final LocalDateTime toDateTimeUtc,
																		final boolean allDay) {
		return event -> {
			// All-Day events
			if (allDay && event.isAllDay()) {
				return (
						event.getStartDateTimeUTC().isBefore(toDateTimeUtc)
								||
								event.getStartDateTimeUTC().isEqual(toDateTimeUtc)
				) && (
						event.getEndDateTimeUTC().isAfter(fromDateTimeUtc)
								||
								event.getEndDateTimeUTC().isEqual(fromDateTimeUtc)
				);
			}

			// Non-All-Day events
			return event.getStartDateTimeUTC().isBefore(toDateTimeUtc) && event.getEndDateTimeUTC().isAfter(fromDateTimeUtc);
		};
	}
}
