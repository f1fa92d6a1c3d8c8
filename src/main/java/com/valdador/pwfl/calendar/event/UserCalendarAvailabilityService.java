/*
 * Declares one check of whether a user has no conflicting calendar event within a UTC interval,
 * with one event optionally excluded.
 */
package com.valdador.pwfl.calendar.event;

import com.valdador.pwfl.administration.user.User;

import java.time.LocalDateTime;

import javax.annotation.Nullable;

public interface UserCalendarAvailabilityService {

    boolean isUserAvailableDuringInterval(User user, LocalDateTime fromDateTimeUtc, LocalDateTime toDateTimeUtc, boolean isAllDay, @Nullable Long excludedEventId);

}
