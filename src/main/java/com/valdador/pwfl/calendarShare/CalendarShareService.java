/*
 * Declares the operations on calendar shares: list them by owner, fetch, add and delete them by
 * id, and delete them in bulk by share target.
 */
package com.valdador.pwfl.calendarShare;

import java.util.List;
import java.util.Optional;

public interface CalendarShareService {
    List<CalendarShareDto> getCalendarSharesForOwner(String userId);

    Optional<CalendarShareDto> getCalendarShare(Long id);

    void deleteCalendarShare(Long id);

    Long addCalendarShare(CalendarShareDto calShare);

    /**
     * The flag tells whether the given id names a group or a single user.
     */
    void deleteCalendarSharesByShareUserId(String shareUserId, boolean isGroup);
}
