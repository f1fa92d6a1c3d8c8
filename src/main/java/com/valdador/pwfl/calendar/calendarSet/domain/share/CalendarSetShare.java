/*
 * Grants one calendar set to one share target, a user or a group.
 */
package com.valdador.pwfl.calendar.calendarSet.domain.share;

import com.valdador.pwfl.calendar.calendarSet.domain.CalendarSetId;

public record CalendarSetShare(
        CalendarSetShareId id,
        CalendarSetId calendarSetId,
        ShareTarget shareTarget
) {
    /**
     * For shares not yet stored, leaving the id null.
     */
    public CalendarSetShare(final CalendarSetId calendarSetId, final ShareTarget shareTarget) {
        this(null, calendarSetId, shareTarget);
    }
}
