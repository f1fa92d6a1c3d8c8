/*
 * Converts calendars, events and participants between their persistence entities and their domain
 * objects, in both directions. Mapping an event maps its participants with the participant mapper,
 * and it maps the event's calendar with the calendar mapper. When the event has no calendar, a
 * DefaultCalendar for the owner is used instead. An invitation maps its whole event the same way.
 * A calendar's access level is worked out for a given user from ownership and then from the
 * calendar's shares. Mapping back to entities copies no id for calendars or events, and it sets
 * neither participants nor resources on an event entity.
 */
package com.valdador.pwfl.calendar.user;

import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.calendar.Calendar;
import com.valdador.pwfl.calendar.DefaultCalendar;
import com.valdador.pwfl.calendar.UserCalendar;
import com.valdador.pwfl.calendar.event.RecurrenceDefinition;
import com.valdador.pwfl.calendar.event.UserCalendarEvent;
import com.valdador.pwfl.calendar.event.UserCalendarEventEntity;
import com.valdador.pwfl.calendar.event.UserCalendarEventInvitation;
import com.valdador.pwfl.calendar.resource.CalendarResourceEntity;
import com.valdador.pwfl.calendar.resource.group.CalendarResourceGroupEntity;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;

@Component
public class UserCalendarMapper {

    public UserCalendar toUserCalendar(UserCalendarEntity entity) {
        // With no user, the access level always comes out as NONE.
        return toUserCalendar(entity, null);
    }

    public UserCalendar toUserCalendar(UserCalendarEntity entity, @Nullable User user) {
        // A calendar with no resource-group list keeps null rather than an empty list.
        List<Long> resourceGroupsIds = entity.getResourceGroups() == null ? null : entity.getResourceGroups().stream()
                .map(CalendarResourceGroupEntity::getId)
                .toList();
        UserCalendarAccessLevel accessLevel = getUserCalendarAccessLevelForUser(entity, user);

        return UserCalendar.builder()
                .id(entity.getId())
                .name(entity.getName())
                .owner(entity.getOwner())
                .shareLinkId(entity.getShareLinkId())
                .resourceGroupsIds(resourceGroupsIds)
                .color(entity.getColor())
                .accessLevel(accessLevel)
                .build();
    }

    /**
     * The checks run in order of strength: owner first, then ADD_EVENTS shares, then VIEW_ONLY
     * shares. The first match wins. For example, a user with a direct VIEW_ONLY share who is also
     * in a group holding an ADD_EVENTS share gets ADD_EVENTS.
     */
    private UserCalendarAccessLevel getUserCalendarAccessLevelForUser(UserCalendarEntity entity, User user) {
        if (user == null) {
            return UserCalendarAccessLevel.NONE;
        }

        // The calendar's owner must not be null, or this call throws.
        if (entity.getOwner().equals(user)) {
            return UserCalendarAccessLevel.OWNED;
        }

        if (CollectionUtils.isEmpty(entity.getShares())) {
            return UserCalendarAccessLevel.NONE;
        }

        // A share applies when it targets the user directly or one of the user's groups
        boolean hasAddEventsPermission = entity.getShares().stream()
                .filter(share -> share.getPermissionLevel().equals(UserCalendarSharePermissionLevel.ADD_EVENTS))
                .anyMatch(share -> {
                    if (user.equals(share.getUser())) {
                        return true;
                    }
                    // A share also matches when any group of the user equals the share's group.
                    return user.getGroups().stream().anyMatch(group -> group.equals(share.getGroup()));
                });

        if (hasAddEventsPermission) {
            return UserCalendarAccessLevel.ADD_EVENTS;
        }

        boolean hasViewEventsPermission = entity.getShares().stream()
                .filter(share -> share.getPermissionLevel().equals(UserCalendarSharePermissionLevel.VIEW_ONLY))
                .anyMatch(share -> {
                    if (user.equals(share.getUser())) {
                        return true;
                    }
                    return user.getGroups().stream().anyMatch(group -> group.equals(share.getGroup()));
                });

        if (hasViewEventsPermission) {
            return UserCalendarAccessLevel.VIEW_ONLY;
        }

        return UserCalendarAccessLevel.NONE;
    }

    public UserCalendarEntity toUserCalendarEntity(UserCalendar userCalendar, @Nullable List<CalendarResourceGroupEntity> resourceGroups) {
        return UserCalendarEntity.builder()
                .name(userCalendar.getName().trim())
                .owner(userCalendar.getOwner())
                .shareLinkId(userCalendar.getShareLinkId())
                .resourceGroups(resourceGroups)
                .color(userCalendar.getColor())
                .build();
    }

    public UserCalendarEvent toUserCalendarEvent(UserCalendarEventEntity entity) {
        // An event without a calendar gets a DefaultCalendar for its owner. Otherwise the access
        // level is computed for the event's owner, not for whoever is viewing.
        Calendar calendar = entity.getCalendar() == null ?
                new DefaultCalendar(entity.getOwner()) : toUserCalendar(entity.getCalendar(), entity.getOwner());

        return toUserCalendarEvent(entity, calendar);
    }

    public UserCalendarEvent toUserCalendarEvent(UserCalendarEventEntity entity, Calendar calendar) {
        // A recurrence exists only when the pattern has non-blank text. Null, empty or whitespace
        // gives a one-off event.
        RecurrenceDefinition recurrenceDefinition = StringUtils.isNotBlank(entity.getRecurrencePattern())
                ? new RecurrenceDefinition(entity.getDurationMinutes(), entity.getRecurrencePattern())
                : null;
        // A missing participant collection becomes an empty set. A missing resource list below
        // stays null instead.
        Set<UserCalendarEventParticipant> participants = Set.of();
        if (entity.getParticipants() != null) {
            participants = entity.getParticipants().stream()
                    .map(this::toUserCalendarEventParticipant)
                    .collect(Collectors.toSet());
        }
        List<Long> resourceIds = entity.getResources() == null ? null : entity.getResources().stream()
                .map(CalendarResourceEntity::getId)
                .toList();

        return UserCalendarEvent.builder()
                .id(entity.getId())
                .calendar(calendar)
                .owner(entity.getOwner())
                .title(entity.getName())
                .description(entity.getDescription())
                .allDay(entity.isAllDay())
                .startDateTimeUTC(entity.getStartDateTimeUTC())
                .endDateTimeUTC(entity.getEndDateTimeUTC())
                .recurrenceDefinition(recurrenceDefinition)
                .participants(participants)
                .resourceIds(resourceIds)
                .cancelled(entity.isCancelled())
                .timeZone(entity.getTimeZone())
                .build();
    }

    public UserCalendarEventEntity toUserCalendarEventEntity(UserCalendarEvent event, @Nullable UserCalendarEntity calendarEntity) {
        RecurrenceDefinition recurrenceDefinition = event.getRecurrenceDefinition();
        // A null recurrence definition stores both the duration and the pattern as null. The id,
        // participants and resources are left unset here.
        return UserCalendarEventEntity.builder()
                .name(event.getTitle())
                .description(event.getDescription())
                .calendar(calendarEntity)
                .allDay(event.isAllDay())
                .startDateTimeUTC(event.getStartDateTimeUTC())
                .endDateTimeUTC(event.getEndDateTimeUTC())
                .owner(event.getOwner())
                .durationMinutes(recurrenceDefinition == null ? null : recurrenceDefinition.durationMinutes())
                .recurrencePattern(recurrenceDefinition == null ? null : recurrenceDefinition.recurrencePattern())
                .cancelled(event.isCancelled())
                .timeZone(event.getTimeZone())
                .build();
    }

    public UserCalendarEventParticipant toUserCalendarEventParticipant(UserCalendarEventParticipantEntity entity) {
        return UserCalendarEventParticipant.builder()
                .id(entity.getId())
                .user(entity.getUser())
                .status(entity.getStatus())
                .build();
    }

    public UserCalendarEventParticipantEntity toUserCalendarEventParticipantEntity(UserCalendarEventParticipant participant) {
        // The id is carried over, but the event link is not set by this mapping.
        return UserCalendarEventParticipantEntity.builder()
                .id(participant.getId())
                .user(participant.getUser())
                .status(participant.getStatus())
                .build();
    }

    public UserCalendarEventInvitation toUserCalendarEventInvitation(UserCalendarEventParticipantEntity entity) {
        return UserCalendarEventInvitation.builder()
                .id(entity.getId())
                .user(entity.getUser())
                .event(toUserCalendarEvent(entity.getEvent()))
                .status(entity.getStatus())
                .build();
    }
}
