/*
 * Aggregate of a calendar set: id, trimmed name, owner, a non-empty calendar list and an optional
 * share link.
 */
package com.valdador.pwfl.calendar.calendarSet.domain;

import java.util.Optional;

public record CalendarSet(
        CalendarSetId id,
        Name name,
        Owner owner,
        Calendars calendars,
        Optional<ShareLinkId> shareLinkId
) {

    /**
     * For sets not yet stored: the id stays null until the repository saves them.
     */
    public CalendarSet(final Name name,
                       final Owner owner,
                       final Calendars calendars,
                       final Optional<ShareLinkId> shareLinkId) {
        this(null, name, owner, calendars, shareLinkId);
    }

}
