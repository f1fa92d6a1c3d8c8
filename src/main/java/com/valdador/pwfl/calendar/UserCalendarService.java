/*
 * Declares the user calendar service on top of EditableService for UserCalendarEntity. It covers
 * calendar create, read, update and delete, event listing and editing including recurring events,
 * share links and iCalendar export, invitations, resource usage, and calendar field translations.
 * Most operations take the acting User. Many declare checked exceptions that tell a missing
 * calendar or event apart from an operation the user may not perform.
 */
package com.valdador.pwfl.calendar;

import com.valdador.pwfl.calendar.user.UserCalendarEntity;

import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.calendar.event.EventInvitationStatus;
import com.valdador.pwfl.calendar.event.RecurrenceEventExclusion;
import com.valdador.pwfl.calendar.event.UserCalendarEvent;
import com.valdador.pwfl.calendar.event.UserCalendarEventInvitation;
import com.valdador.pwfl.calendar.event.UserCalendarEventParticipant;
import com.valdador.pwfl.calendar.exception.EmptyPropertyCalendarException;
import com.valdador.pwfl.calendar.exception.EventNotFoundException;
import com.valdador.pwfl.calendar.exception.IllegalArgumentCalendarException;
import com.valdador.pwfl.calendar.exception.UnauthorizedCalendarOperationException;
import com.valdador.pwfl.calendar.exception.UnauthorizedEventOperationException;
import com.valdador.pwfl.calendar.exception.UserCalendarEventParticipantNotFoundException;
import com.valdador.pwfl.calendar.exception.UserCalendarNotFoundException;
import com.valdador.pwfl.calendar.resource.exception.CalendarResourceGroupNotAllowedException;
import com.valdador.pwfl.calendar.resource.exception.CalendarResourceInactiveException;
import com.valdador.pwfl.calendar.resource.exception.CalendarResourceNotFoundException;
import com.valdador.pwfl.calendar.resource.exception.CalendarResourcePermissionException;
import com.valdador.pwfl.calendar.resource.tree.CalendarResourceTreeNode;
import com.valdador.pwfl.support.EditableService;
import com.valdador.pwfl.translation.configElements.TranslatedFieldType;
import com.valdador.pwfl.util.exception.EmptyPropertyException;

import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.util.List;
import java.util.Locale;

import javax.annotation.Nullable;

import org.dmfs.rfc5545.recur.InvalidRecurrenceRuleException;

public interface UserCalendarService extends EditableService<UserCalendarEntity, Long> {

    /**
     * Returns UserCalendar objects, not UserCalendarEntity instances.
     */
    List<UserCalendar> getUserCalendarsForUser(User user);

    /**
     * Separate exceptions distinguish a calendar that does not exist from one this user may not
     * access.
     */
    UserCalendar getUserCalendarForUser(Long calendarId, User user) throws UserCalendarNotFoundException, UnauthorizedCalendarOperationException;

    /**
     * Takes no acting user. Empty required properties and illegal arguments are reported through
     * calendar-specific exceptions.
     */
    UserCalendar createUserCalendar(UserCalendar userCalendar) throws EmptyPropertyCalendarException, IllegalArgumentCalendarException;

    /**
     * calendarId is a primitive long, so passing a null Long fails with NullPointerException at
     * unboxing in the caller.
     */
    UserCalendar updateUserCalendar(long calendarId, UserCalendar userCalendar) throws UserCalendarNotFoundException, UnauthorizedCalendarOperationException, EmptyPropertyCalendarException, IllegalArgumentCalendarException;

    /**
     * Two-argument form of deleteUserCalendar, without the newCalendarId of the overload below.
     */
    void deleteUserCalendar(Long calendarId, User user) throws UserCalendarNotFoundException, UnauthorizedCalendarOperationException;

    /**
     * newCalendarId may be null, in addition to the acting user.
     */
    void deleteUserCalendar(Long calendarId, User user, @Nullable Long newCalendarId) throws UserCalendarNotFoundException, UnauthorizedCalendarOperationException;

    /**
     * Either interval bound may be passed as null.
     */
    List<UserCalendarEvent> getEventsForUserCalendarByInterval(Long calendarId, User user, @Nullable OffsetDateTime from, @Nullable OffsetDateTime to) throws UserCalendarNotFoundException, UnauthorizedCalendarOperationException;

    /**
     * Besides calendar errors, declares four resource failures: not found, no permission, group
     * not allowed and inactive. It also declares IllegalArgumentException and
     * EmptyPropertyException.
     */
    UserCalendarEvent createEvent(Long calendarId, User user, UserCalendarEvent event) throws UserCalendarNotFoundException, UnauthorizedCalendarOperationException, EmptyPropertyException, IllegalArgumentException, CalendarResourceNotFoundException, CalendarResourcePermissionException, CalendarResourceGroupNotAllowedException, CalendarResourceInactiveException;

    /**
     * InvalidRecurrenceRuleException is the rfc5545 library's error for a recurrence rule it
     * cannot handle.
     */
    void changeRecurrenceEventToUntilDate(Long eventId, User user, LocalDateTime untilDate) throws InvalidRecurrenceRuleException;

    /**
     * Declares the same resource and property exceptions as createEvent, plus
     * EventNotFoundException and UnauthorizedEventOperationException for the event being replaced.
     */
    UserCalendarEvent updateEvent(Long eventId, User user, UserCalendarEvent event) throws UserCalendarNotFoundException, EventNotFoundException, UnauthorizedEventOperationException, UnauthorizedCalendarOperationException, EmptyPropertyException, IllegalArgumentException, CalendarResourceNotFoundException, CalendarResourcePermissionException, CalendarResourceGroupNotAllowedException, CalendarResourceInactiveException;

    /**
     * Identifies the occurrence through a RecurrenceEventExclusion and declares no checked
     * exceptions.
     */
    UserCalendarEvent updateSingleRecurrenceEvent(Long calendarId, User user, UserCalendarEvent event, RecurrenceEventExclusion recurrenceEventExclusion);

    /**
     * Takes both the calendar id and the event id, and a fromDate that marks where the change
     * starts.
     */
    UserCalendarEvent updateAllFromRecurrenceEvent(Long calendarId, Long eventId, User user, LocalDateTime fromDate, UserCalendarEvent event) throws InvalidRecurrenceRuleException;

    /**
     * Returns a DeleteUserEventResult rather than nothing.
     */
    DeleteUserEventResult deleteUserEvent(Long eventId, User user) throws UserCalendarNotFoundException, UnauthorizedEventOperationException;

    /**
     * Returns the share link as a String.
     */
    String generateUserCalendarShareLink(Long calendarId, User user) throws UserCalendarNotFoundException, UnauthorizedCalendarOperationException;

    /**
     * Takes only the share link id, with no user. The result is an ical4j Calendar.
     */
    net.fortuna.ical4j.model.Calendar buildIcalCalendarForShareLinkId(String shareLinkId) throws UserCalendarNotFoundException, IllegalArgumentException;

    /**
     * Counterpart of generateUserCalendarShareLink.
     */
    void deleteUserCalendarShareLink(Long calendarId, User user) throws UserCalendarNotFoundException, UnauthorizedCalendarOperationException;

    /**
     * The participant and the acting user are passed separately. A missing participant and a user
     * who may not act on the event raise different exceptions.
     */
    UserCalendarEventParticipant acceptUserCalendarEventInvitation(UserCalendarEventParticipant participant, User user) throws UserCalendarEventParticipantNotFoundException, UnauthorizedEventOperationException;

    /**
     * Same inputs and exceptions as acceptUserCalendarEventInvitation.
     */
    UserCalendarEventParticipant declineUserCalendarEventInvitation(UserCalendarEventParticipant participant, User user) throws UserCalendarEventParticipantNotFoundException, UnauthorizedEventOperationException;

    /**
     * status may be null.
     */
    List<UserCalendarEventInvitation> getInvitationsByStatusForUser(User user, @Nullable EventInvitationStatus status);

    /**
     * Selects events by resource id and a Period rather than by calendar.
     */
    List<UserCalendarEvent> getEventsForResourceByPeriod(Long resourceId, User user, Period period);

    /**
     * joins are varargs association paths, so none need to be given.
     */
    List<UserCalendarTranslation> getUserCalendarTranslationsForLocale(Locale locale, String... joins);

    void updateUserCalendarTranslation(Long translationId, String newTranslation);

    void deleteUserCalendarTranslation(Long translationId);

    Long addUserCalendarTranslation(Long userCalendarId, UserCalendarTranslation userCalendarTranslation);

    void deleteUserCalendarTranslationsForLocale(Locale locale);

    /**
     * Overload without a Locale, next to the three-argument form.
     */
    String getUserCalendarTranslation(Long userCalendarId, TranslatedFieldType fieldType);

    String getUserCalendarTranslation(Long userCalendarId, TranslatedFieldType fieldType, Locale locale);

    /**
     * Takes a username string instead of a User. allowedInactiveResources may be null.
     */
    List<CalendarResourceTreeNode> getResourceTreeForCalendar(Long calendarId, String username, @Nullable List<Long> allowedInactiveResources);

    /**
     * calendarId may be null.
     */
    long countCalendarEventsOwnedByUser(@Nullable Long calendarId, User user);

    void hideUserCalendarEvent(long eventId, User user) throws EventNotFoundException, UnauthorizedEventOperationException;

    /**
     * resourceId is a primitive long. Either bound of the period may be null.
     */
    long countEventsUsedByResourceInPeriod(long resourceId, User user, @Nullable OffsetDateTime from, @Nullable OffsetDateTime to) throws UnauthorizedEventOperationException;

    /**
     * Same inputs as countEventsUsedByResourceInPeriod. Also declares
     * CalendarResourceNotFoundException.
     */
    void cancelUserEventsUsingResourceInPeriod(long resourceId, User user, @Nullable OffsetDateTime from, @Nullable OffsetDateTime to) throws UnauthorizedEventOperationException, CalendarResourceNotFoundException;

    /**
     * Records a cancelled event for a deleted occurrence of a recurring event, identified by
     * its start and end.
     */
    void createCancelledEventForDeletedSingleRecurrenceEvent(Long calendarId, Long eventId, User user, String startDateTime, String endDateTime, boolean allDay);

    /**
     * eventId is a primitive long. A missing event and a forbidden one raise different exceptions.
     */
    UserCalendarEvent getUserCalendarEvent(long eventId, User user) throws EventNotFoundException, UnauthorizedEventOperationException;
}
