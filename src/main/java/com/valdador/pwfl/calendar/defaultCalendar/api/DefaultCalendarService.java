/*
 * Contract with no behaviour of its own. It maps a User to its DefaultCalendar and lists
 * UserCalendarEvents over a window whose either end may be null. It also turns a User into a share
 * string, a shared id into an ical4j Calendar, and a Locale into a string.
 */
package com.valdador.pwfl.calendar.defaultCalendar.api;

import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.calendar.DefaultCalendar;
import com.valdador.pwfl.calendar.event.UserCalendarEvent;

import java.time.OffsetDateTime;
import java.util.List;
import java.util.Locale;

import javax.annotation.Nullable;

import net.fortuna.ical4j.model.Calendar;

public interface DefaultCalendarService {

    DefaultCalendar getDefaultCalendarForUser(User user);

    List<UserCalendarEvent> getEventsForCalendarByInterval(User currentUser,
                                                           @Nullable OffsetDateTime fromDateTime,
                                                           @Nullable OffsetDateTime toDateTime);

    String generateShareLink(User user);

    Calendar buildIcalCalendar(String sharedId) throws IllegalArgumentException;

    void deleteShareLink(User user);

    String getCalendarTranslation(Locale locale);
}
