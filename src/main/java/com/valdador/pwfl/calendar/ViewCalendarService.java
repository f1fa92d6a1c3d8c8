/*
 * Declares the operations on view calendars: listing, fetching, creating, updating and deleting
 * them, issuing and revoking share links, turning a share link id into an ical4j calendar,
 * gathering events over a time interval, and managing per-locale translations of their fields. It
 * extends the generic editable service keyed by Long over ViewCalendarEntity, while most methods
 * here take and return ViewCalendar objects instead. Every signature here that takes a User
 * declares UnauthorizedCalendarOperationException, while the iCal build takes only the share link
 * id.
 */
package com.valdador.pwfl.calendar;

import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.calendar.event.ViewCalendarEvent;
import com.valdador.pwfl.calendar.exception.EmptyPropertyCalendarException;
import com.valdador.pwfl.calendar.exception.IllegalArgumentCalendarException;
import com.valdador.pwfl.calendar.exception.InvalidViewDateVariableException;
import com.valdador.pwfl.calendar.exception.ResolvingViewVariableTypeException;
import com.valdador.pwfl.calendar.exception.UnauthorizedCalendarOperationException;
import com.valdador.pwfl.calendar.exception.ViewCalendarNotFoundException;
import com.valdador.pwfl.calendar.exception.ViewEventsFetchException;
import com.valdador.pwfl.calendar.exception.ViewEventsMappingException;
import com.valdador.pwfl.calendar.exception.ViewNoPermissionException;
import com.valdador.pwfl.calendar.exception.ViewNotFoundException;
import com.valdador.pwfl.support.EditableService;
import com.valdador.pwfl.translation.configElements.TranslatedFieldType;
import com.valdador.pwfl.web.search.model.SearchFormModelDto;

import java.time.OffsetDateTime;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import javax.annotation.Nullable;

public interface ViewCalendarService extends EditableService<ViewCalendarEntity, Long> {
    List<ViewCalendar> getViewCalendarsForUser(User user);

    ViewCalendar getViewCalendarForUser(Long viewCalendarId, User user) throws ViewCalendarNotFoundException, UnauthorizedCalendarOperationException;

    ViewCalendar createViewCalendar(ViewCalendar viewCalendar) throws EmptyPropertyCalendarException, IllegalArgumentCalendarException, ViewNotFoundException, InvalidViewDateVariableException;

    ViewCalendar updateViewCalendar(long viewCalendarId, ViewCalendar viewCalendar) throws ViewCalendarNotFoundException, UnauthorizedCalendarOperationException, EmptyPropertyCalendarException, IllegalArgumentCalendarException, ViewNotFoundException, InvalidViewDateVariableException;

    void deleteViewCalendar(Long viewCalendarId, User user) throws ViewCalendarNotFoundException, UnauthorizedCalendarOperationException;

    String generateViewCalendarShareLink(Long viewCalendarId, User user) throws ViewCalendarNotFoundException, UnauthorizedCalendarOperationException;

    /**
     * Takes no User at all, only the share link id, and besides view and event failures it
     * declares IllegalArgumentException explicitly.
     */
    net.fortuna.ical4j.model.Calendar buildIcalCalendarForShareLinkId(String shareLinkId) throws ViewCalendarNotFoundException, IllegalArgumentException, ViewNotFoundException, ResolvingViewVariableTypeException, ViewEventsFetchException, ViewEventsMappingException;

    void deleteViewCalendarShareLink(Long viewCalendarId, User user) throws ViewCalendarNotFoundException, UnauthorizedCalendarOperationException;

    /**
     * Both interval bounds may be null; this shorter form has no search form or time zone and,
     * unlike the longer overload, does not declare ViewNoPermissionException.
     */
    List<ViewCalendarEvent> getEventsForViewCalendarByInterval(ViewCalendar viewCalendar, User user, @Nullable OffsetDateTime start, @Nullable OffsetDateTime end) throws ViewCalendarNotFoundException, ViewNotFoundException, ResolvingViewVariableTypeException, ViewEventsFetchException, ViewEventsMappingException, UnauthorizedCalendarOperationException;

    /**
     * Adds an optional search form and a time zone that is not marked nullable, and is the only
     * events method that can report ViewNoPermissionException.
     */
    List<ViewCalendarEvent> getEventsForViewCalendarByInterval(ViewCalendar viewCalendar, User user, @Nullable OffsetDateTime start, @Nullable OffsetDateTime end, @Nullable SearchFormModelDto searchForm, TimeZone timeZone) throws ViewCalendarNotFoundException, ViewNotFoundException, ResolvingViewVariableTypeException, ViewEventsFetchException, ViewEventsMappingException, UnauthorizedCalendarOperationException, ViewNoPermissionException;

    List<ViewCalendarTranslation> getViewCalendarTranslationsForLocale(Locale locale, String... joins);

    void updateViewCalendarTranslation(Long id, String value);

    void deleteViewCalendarTranslation(Long id);

    Long addViewCalendarTranslation(Long viewCalendarId, ViewCalendarTranslation translation);

    void deleteViewCalendarTranslationsForLocale(Locale locale);

    /**
     * Takes no Locale, unlike the DAO lookup it sits beside, which always needs one.
     */
    String getViewCalendarTranslation(Long entityId, TranslatedFieldType fieldType);

    String getViewCalendarTranslation(Long entityId, TranslatedFieldType fieldType, Locale locale);
}
