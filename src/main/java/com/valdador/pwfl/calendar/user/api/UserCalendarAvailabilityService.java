package com.valdador.pwfl.calendar.user.api;

import com.valdador.pwfl.administration.user.User;

import java.time.LocalDateTime;

import javax.annotation.Nullable;

/**
 * Service to check availability of user in specific period
 */
public interface UserCalendarAvailabilityService {

    /**
     * Check if user is available during given period
     * @param user user
     * @param startDate period start
     * @param endDate period end
     * @param allDay if true, the period is all-day
     * @param excludedEventId if set, calculations don't take into account given event
     * @return true if user is available
     */
    boolean isUserAvailableDuringInterval(User user, LocalDateTime startDate, LocalDateTime endDate,
                                          boolean allDay, @Nullable Long excludedEventId);

}
