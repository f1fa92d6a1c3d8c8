/*
 * Per-type contract for creating and removing a calendar's share link and exporting it as an
 * ical4j calendar.
 */
package com.valdador.pwfl.calendar.api;

import com.valdador.pwfl.administration.user.User;

import net.fortuna.ical4j.model.Calendar;

public interface CalendarShareLinkService extends CalendarTypeProvider {
    String generateShareLink(Long id, User user);
    void deleteShareLink(Long id, User user);
    Calendar buildIcalCalendar(String shareLinkId);
}
