package com.valdador.pwfl.calendar.user.api;

import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.calendar.Period;
import com.valdador.pwfl.calendar.api.CalendarEventService;
import com.valdador.pwfl.calendar.api.CalendarService;
import com.valdador.pwfl.calendar.api.CalendarShareLinkService;
import com.valdador.pwfl.calendar.event.EventInvitationStatus;
import com.valdador.pwfl.calendar.event.RecurrenceEventExclusion;
import com.valdador.pwfl.calendar.event.UserCalendarEvent;
import com.valdador.pwfl.calendar.event.UserCalendarEventInvitation;
import com.valdador.pwfl.calendar.exception.EventNotFoundException;
import com.valdador.pwfl.calendar.exception.UnauthorizedCalendarOperationException;
import com.valdador.pwfl.calendar.exception.UnauthorizedEventOperationException;
import com.valdador.pwfl.calendar.exception.UserCalendarEventParticipantNotFoundException;
import com.valdador.pwfl.calendar.exception.UserCalendarNotFoundException;
import com.valdador.pwfl.calendar.resource.exception.CalendarResourceGroupNotAllowedException;
import com.valdador.pwfl.calendar.resource.exception.CalendarResourceInactiveException;
import com.valdador.pwfl.calendar.resource.exception.CalendarResourceNotFoundException;
import com.valdador.pwfl.calendar.resource.exception.CalendarResourcePermissionException;
import com.valdador.pwfl.calendar.resource.tree.CalendarResourceTreeNode;
import com.valdador.pwfl.calendar.user.DeleteUserEventResult;
import com.valdador.pwfl.calendar.user.UserCalendarEntity;
import com.valdador.pwfl.calendar.user.UserCalendarEventParticipant;
import com.valdador.pwfl.calendar.user.UserCalendarTranslation;
import com.valdador.pwfl.support.EditableService;
import com.valdador.pwfl.translation.configElements.TranslatedFieldType;
import com.valdador.pwfl.util.exception.EmptyPropertyException;

import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.util.List;
import java.util.Locale;

import javax.annotation.Nullable;

import org.dmfs.rfc5545.recur.InvalidRecurrenceRuleException;

/**
 * Service to interact with calendar's database entities ({@link UserCalendarEntity}, {@link UserCalendarEvent}).
 */
public interface UserCalendarService extends
        EditableService<UserCalendarEntity, Long>,
        CalendarService,
        CalendarShareLinkService,
        CalendarEventService {

    /**
     * Removes user-calendar
     * @param calendarId user-calendar id
     * @param user removing user
     * @param newCalendarId id of user-calendar to which the user's events are moved (optional)
     * @throws UserCalendarNotFoundException when user-calendar was not found for given id
     * @throws UnauthorizedCalendarOperationException when user has no permissions to remove calendar
     */
    void deleteCalendar(Long calendarId, User user, @Nullable Long newCalendarId) throws UserCalendarNotFoundException, UnauthorizedCalendarOperationException;

    /**
     * Creates user-calendar event.
     *
     * @param calendarId user-calendar id
     * @param user user creating event
     * @param event user-calendar event
     * @return user-calendar event with added {@link UserCalendarEvent#id id}.
     * @throws UserCalendarNotFoundException when user-calendar was not found for given id
     * @throws UnauthorizedCalendarOperationException when user has no permissions to create event
     * @throws EmptyPropertyException when one of event's properties is empty
     * @throws IllegalArgumentException when event's properties are not matching domain
     * @throws CalendarResourceNotFoundException when calendar resource was not found for given id
     * @throws CalendarResourcePermissionException no permission to use resource
     * @throws CalendarResourceGroupNotAllowedException no permission to use resource because user group cannot use given resource
     * @throws CalendarResourceInactiveException when event contains resource that is not active
     */
    UserCalendarEvent createEvent(Long calendarId, User user, UserCalendarEvent event) throws UserCalendarNotFoundException, UnauthorizedCalendarOperationException, EmptyPropertyException, IllegalArgumentException, CalendarResourceNotFoundException, CalendarResourcePermissionException, CalendarResourceGroupNotAllowedException, CalendarResourceInactiveException;

    /**
     * Changes recurrence event - sets 'until date' in it's RRULE.
     * @param eventId id of edited event
     * @param user user who edits event
     * @param untilDate new 'until date'
     * @throws InvalidRecurrenceRuleException if event does not have valid recurrence rule
     */
    void changeRecurrenceEventToUntilDate(Long eventId, User user, LocalDateTime untilDate) throws InvalidRecurrenceRuleException;

    /**
     * Updates user-calendar event
     * @param eventId id of event
     * @param user user updating event
     * @param event changed event
     * @return updated event
     * @throws UserCalendarNotFoundException when user-calendar was not found for given id
     * @throws UnauthorizedCalendarOperationException when user has no permissions to create event
     * @throws EventNotFoundException when event was not found for given id
     * @throws UnauthorizedEventOperationException when user cannot update event
     * @throws EmptyPropertyException when one of event's properties is empty
     * @throws IllegalArgumentException when event's properties are not matching domain
     * @throws CalendarResourceNotFoundException when calendar resource was not found for given id
     * @throws CalendarResourcePermissionException no permission to use resource
     * @throws CalendarResourceGroupNotAllowedException no permission to use resource because user group cannot use given resource
     * @throws CalendarResourceInactiveException when event contains resource that is not active
     */
    UserCalendarEvent updateEvent(Long eventId, User user, UserCalendarEvent event) throws UserCalendarNotFoundException, EventNotFoundException, UnauthorizedEventOperationException, UnauthorizedCalendarOperationException, EmptyPropertyException, IllegalArgumentException, CalendarResourceNotFoundException, CalendarResourcePermissionException, CalendarResourceGroupNotAllowedException, CalendarResourceInactiveException;

    /**
     * Updates user-calendar recurrence event. Updates single event occurrence, creates new event 'exclusion'.
     * Instead of updating event entity, add new entity as 'exclusion'.
     * @param calendarId id of user-calendar to which the new occurrence is added
     * @param user user updating event
     * @param newEvent changed event - new occurrence
     * @param exclusion event's 'exclusion' to add
     * @return updated event
     */
    UserCalendarEvent updateSingleRecurrenceEvent(Long calendarId, User user, UserCalendarEvent newEvent, RecurrenceEventExclusion exclusion);

    /**
     * Updates recurrence event - all occurrences starting from given date.
     * This method splits recurring event into two events (recurrence rules):
     * L: Old event will keep all occurrences up to given date, with no changes.
     * P: New event will be generated from changed event and old recurrence rule. Changed event's start date
     * will be used as new start date of recurring events.
     *
     * @param eventId event's id to update
     * @param calendarId user-calendar id to which new event should be added
     * @param user user updating event
     * @param splitDate date, starting from all occurrences will be changed (inclusive).
     * @param newEvent changed event (includes recurrence rule)
     * @return changed event, for which {@link UserCalendarEvent#recurrenceEventId} was set to {@link UserCalendarEvent#id eventId}
     * @throws InvalidRecurrenceRuleException invalid recurrence rule, should not occur
     */
    UserCalendarEvent updateAllFromRecurrenceEvent(Long calendarId, Long eventId, User user, LocalDateTime splitDate, UserCalendarEvent newEvent) throws InvalidRecurrenceRuleException;

    /**
     * Deletes user-calendar event
     * @param eventId event id
     * @param user user deleting event
     * @return event's deletion result
     * @throws UnauthorizedEventOperationException when user cannot delete event
     */
    DeleteUserEventResult deleteUserEvent(Long eventId, User user) throws UserCalendarNotFoundException, UnauthorizedEventOperationException;

    /**
     * Accepts {@link UserCalendarEventInvitation}.
     *
     * @param participant participant details
     * @param loggedUser authorized user
     * @return {@link UserCalendarEventParticipant} with added {@link UserCalendarEventInvitation}
     *
     * @throws UnauthorizedEventOperationException when authorized {@link User} is not an owner of the calendar
     *                                             that event refers to
     */
    UserCalendarEventParticipant acceptUserCalendarEventInvitation(UserCalendarEventParticipant participant, User loggedUser)
            throws UserCalendarEventParticipantNotFoundException, UnauthorizedEventOperationException;

    /**
     * Declines {@link UserCalendarEventInvitation}.
     *
     * @param participant participant details
     * @param loggedUser authorized user
     * @return {@link UserCalendarEventParticipant} with declined {@link UserCalendarEventInvitation}
     *
     * @throws UnauthorizedEventOperationException when authorized {@link User} is not an owner of the calendar
     *                                             that event refers to
     */
    UserCalendarEventParticipant declineUserCalendarEventInvitation(UserCalendarEventParticipant participant, User loggedUser)
            throws UserCalendarEventParticipantNotFoundException, UnauthorizedEventOperationException;

    /**
     * Retrieves a list of {@link UserCalendarEventInvitation}s for {@link User}.
     *
     * @param user {@link User} for whom we need the announcement
     * @param statuses {@link EventInvitationStatus} for which we need announcements (optional)
     * @return list of {@link UserCalendarEventInvitation}s according to the parameters passed
     */
    List<UserCalendarEventInvitation> getInvitationsByStatusForUser(User user, @Nullable EventInvitationStatus statuses);

    /**
     * Get events for user-calendar resource for given period.
     *
     * @param resourceId resource's id
     * @param user resource's owner
     * @param period period used to filter events - period where events occur
     * @return list of filled {@link UserCalendarEvent}s (only containing resource with given id)
     */
    List<UserCalendarEvent> getEventsForResourceByPeriod(Long resourceId, User user, Period period);

    /**
     * Retrieves all {@link UserCalendarTranslation} for a specific {@link Locale} in the database.
     *
     * @param locale the language for which the translations are going to be downloaded
     * @param joins  associations fetched with the translations
     * @return list of all records to {@link Locale}.
     */
    List<UserCalendarTranslation> getUserCalendarTranslationsForLocale(Locale locale, String... joins);

    /**
     * Updates {@link UserCalendarTranslation} in the database.
     *
     * @param id   translation id
     * @param text value
     */
    void updateUserCalendarTranslation(Long id, String text);

    /**
     * Deletes {@link UserCalendarTranslation} in the database.
     *
     * @param id translation id
     */
    void deleteUserCalendarTranslation(Long id);

    /**
     * Add {@link UserCalendarTranslation} to the database.
     *
     * @param entityId   id of calendar entity
     * @param userCalendarTranslation translation to add
     * @return id of created translation
     */
    Long addUserCalendarTranslation(Long entityId, UserCalendarTranslation userCalendarTranslation);

    /**
     * Deletes {@link UserCalendarTranslation} for a specific {@link Locale} in the database.
     *
     * @param locale language ISO3
     */
    void deleteUserCalendarTranslationsForLocale(Locale locale);

    /**
     * Get calendar translation
     * @param calendarId calendar's id
     * @param fieldType calendar property
     * @return translation of given calendar's property to user's language or null, if not exists
     */
    String getCalendarTranslation(Long calendarId, TranslatedFieldType fieldType);

    /**
     * Get resource tree structure for user-calendar.
     * @param calendarId user-calendar's id
     * @param nodeOwner owner of tree node with id equals to {@code owner}
     *                  you can use {@link com.valdador.pwfl.calendar.resource.tree.CalendarResourcesTreeConstants constants}
     *                  for different user's groups.
     * @param selectedResourceIds ids of selected resources (optional)
     * @return tree structure
     */
    List<CalendarResourceTreeNode> getResourceTreeForCalendar(Long calendarId,
                                                              String nodeOwner,
                                                              @Nullable List<Long> selectedResourceIds
    );


    /**
     * Counts user-calendar events stored for given calendar and user.
     *
     * @param calendarId calendar's id
     * @param user       calendar's owner
     * @return user-calendar events count
     */
    long countCalendarEventsOwnedByUser(@Nullable Long calendarId, User user);

    /**
     * Sets flag {@link DeletableCalendarEvent#visible visible} for event
     *
     * @param eventId id of event
     * @param user logged user
     * @throws EventNotFoundException if event was not found for given id
     * @throws UnauthorizedEventOperationException when user cannot hide event
     */
    void hideUserCalendarEvent(long eventId, User user) throws EventNotFoundException, UnauthorizedEventOperationException;

    /**
     * Count events where given resource is used
     */
    long countEventsUsedByResourceInPeriod(long resourceId, User user, @Nullable OffsetDateTime from, @Nullable OffsetDateTime to)
            throws UnauthorizedEventOperationException;

    /**
     * Cancel event using given resource
     */
    void cancelUserEventsUsingResourceInPeriod(long resourceId, User user, @Nullable OffsetDateTime from, @Nullable OffsetDateTime to)
            throws UnauthorizedEventOperationException, CalendarResourceNotFoundException;

    /**
     * Creates special, deleted event for given user-calendar for recurrence single occurrence ('exclusion').
     */
    void createCancelledEventForDeletedSingleRecurrenceEvent(Long calendarId, Long recurrenceEventId, User user, String startDate, String endDate, boolean allDay);

    /**
     * Gets user-calendar event
     *
     * @param eventId id of event
     * @param user logged user
     * @return event
     * @throws EventNotFoundException if event was not found for given id
     * @throws UnauthorizedEventOperationException when user cannot access event
     */
    UserCalendarEvent getUserCalendarEvent(long eventId, User user) throws EventNotFoundException, UnauthorizedEventOperationException;
}
