/*
 * Calendar set operations offered to callers. Each method that takes both a set id and a user
 * rejects sets that this user does not own. buildIcalCalendar instead takes only a share link id
 * and returns an ical4j Calendar built from the set's events.
 */
package com.valdador.pwfl.calendar.calendarSet;

import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.calendar.calendarSet.domain.CalendarId;
import com.valdador.pwfl.calendar.calendarSet.domain.CalendarSet;
import com.valdador.pwfl.calendar.calendarSet.domain.CalendarSetId;
import com.valdador.pwfl.calendar.calendarSet.domain.ShareLinkId;

import java.util.List;

import net.fortuna.ical4j.model.Calendar;

public interface CalendarSetService {

    List<CalendarSet> getCalendarSetsForUser(User owner);

    CalendarSet getCalendarSetForUser(CalendarSetId id, User owner);

    CalendarSet createCalendarSet(CalendarSet calendarSet);

    CalendarSet updateCalendarSet(CalendarSetId id, User owner, CalendarSet calendarSet);

    void deleteCalendarSet(CalendarSetId id, User owner);

    /**
     * True when any of the owner's sets lists the given calendar.
     */
    boolean hasCalendarSetWithCalendar(CalendarId calendarId, User owner);

    void deleteCalendarFromSet(CalendarId calendarId, CalendarSetId id, User owner);

    void deleteCalendarFromAllSets(CalendarId calendarId, User owner);

    /**
     * Returns the set's current link if it already has one; otherwise creates a new link, stores
     * it and returns it.
     */
    ShareLinkId generateCalendarSetShareLink(CalendarSetId id, User owner);

    void deleteCalendarSetShareLink(CalendarSetId id, User owner);

    /**
     * Needs no user, because holding the link id is enough to export the set.
     */
    Calendar buildIcalCalendar(ShareLinkId shareLinkId);

    /**
     * Returns the sets of every owner, with no ownership filter.
     */
    List<CalendarSet> getAllCalendarSets();
}
