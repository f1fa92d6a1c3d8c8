/*
 * Contract for checking a calendar resource: whether it is occupied in a period, optionally
 * ignoring one event, whether a user has events using it, and whether anything uses it.
 */
package com.valdador.pwfl.calendar.resource;

import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.calendar.Period;

import javax.annotation.Nullable;

public interface CalendarResourceAvailabilityService {

    boolean isResourceOccupiedDuringInterval(
            long resourceId,
            Period period,
            @Nullable CalendarResourceCheckEventExclusion eventExclusion
    );

    boolean hasAnyEventWithResource(User user, long resourceId);

    boolean isResourceUsedByEventOrProcessReservation(long resourceId);
}
