/*
 * Converts between stored calendar entities and the domain objects built from them, for user,
 * view, process and external calendars, user and external events, event participants, invitations
 * and process calendar criteria. Entity-to-domain methods always copy the id. Of the
 * domain-to-entity methods, only the participant, criteria and external calendar ones copy an id,
 * so the others build entities without one. Calendar names are trimmed on the way in. Event
 * conversion reuses user calendar conversion, and invitation conversion reuses event conversion.
 * The class holds no state, so one instance can serve any number of callers.
 */
package com.valdador.pwfl.calendar.support;

import com.talrarex.database.UserSearchViewTable;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.calendar.Calendar;
import com.valdador.pwfl.calendar.DefaultCalendar;
import com.valdador.pwfl.calendar.ExternalCalendar;
import com.valdador.pwfl.calendar.ExternalCalendarEntity;
import com.valdador.pwfl.calendar.ProcessCalendar;
import com.valdador.pwfl.calendar.ProcessCalendarCriteria;
import com.valdador.pwfl.calendar.ProcessCalendarCriteriaEntity;
import com.valdador.pwfl.calendar.ProcessCalendarEntity;
import com.valdador.pwfl.calendar.ProcessCreateRestriction;
import com.valdador.pwfl.calendar.UserCalendar;
import com.valdador.pwfl.calendar.UserCalendarAccessLevel;
import com.valdador.pwfl.calendar.user.UserCalendarEntity;
import com.valdador.pwfl.calendar.ViewCalendar;
import com.valdador.pwfl.calendar.ViewCalendarEntity;
import com.valdador.pwfl.calendar.event.ExternalCalendarEvent;
import com.valdador.pwfl.calendar.event.ExternalCalendarEventEntity;
import com.valdador.pwfl.calendar.event.RecurrenceDefinition;
import com.valdador.pwfl.calendar.event.UserCalendarEvent;
import com.valdador.pwfl.calendar.event.UserCalendarEventEntity;
import com.valdador.pwfl.calendar.event.UserCalendarEventInvitation;
import com.valdador.pwfl.calendar.event.UserCalendarEventParticipant;
import com.valdador.pwfl.calendar.event.UserCalendarEventParticipantEntity;
import com.valdador.pwfl.calendar.ical.ICalEvent;
import com.valdador.pwfl.calendar.resource.CalendarResourceEntity;
import com.valdador.pwfl.calendar.resource.group.CalendarResourceGroupEntity;
import com.valdador.pwfl.calendar.share.UserCalendarSharePermissionLevel;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;

@Component
public class CalendarMapper {

    /**
     * Passes a null user, so the resulting calendar's access level is always NONE; use the
     * two-argument overload when the level matters.
     */
    public UserCalendar toUserCalendar(UserCalendarEntity entity) {
        return toUserCalendar(entity, null);
    }

    /**
     * A null resource group collection stays null in the result, while an empty one becomes an
     * empty list, so callers can tell "not loaded" apart from "none". The access level is worked
     * out for the given user, not for the caller.
     */
    public UserCalendar toUserCalendar(UserCalendarEntity entity, @Nullable User user) {
        List<Long> resourceGroupsIds = entity.getResourceGroups() == null ? null :
                entity.getResourceGroups().stream()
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
     * Checks run from strongest to weakest and the first match wins: owner gives OWNED, then any
     * ADD_EVENTS share, then any VIEW_ONLY share, else NONE. For example, a user with a direct
     * VIEW_ONLY share whose group holds an ADD_EVENTS share gets ADD_EVENTS. The owner is
     * dereferenced once the user is non-null, so the entity must have an owner.
     */
    private UserCalendarAccessLevel getUserCalendarAccessLevelForUser(UserCalendarEntity entity, User user) {
        if (user == null) {
            return UserCalendarAccessLevel.NONE;
        }
        if (entity.getOwner().equals(user)) {
            return UserCalendarAccessLevel.OWNED;
        }
        // CollectionUtils.isEmpty treats a null share collection the same as an empty one.
        if (CollectionUtils.isEmpty(entity.getShares())) {
            return UserCalendarAccessLevel.NONE;
        }
        // A share matches either when it names this user directly or when it names one of the
        // groups the user belongs to.
        boolean hasAddEventsPermission = entity.getShares().stream()
                .filter(share -> share.getPermissionLevel().equals(UserCalendarSharePermissionLevel.ADD_EVENTS))
                .anyMatch(share -> {
                    if (user.equals(share.getUser())) {
                        return true;
                    }
                    return user.getGroups().stream().anyMatch(group -> group.equals(share.getGroup()));
                });
        if (hasAddEventsPermission) {
            return UserCalendarAccessLevel.ADD_EVENTS;
        }
        // Only reached when no ADD_EVENTS share matched, so the VIEW_ONLY level can never hide a
        // stronger grant.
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
        // Reached when shares exist but none at ADD_EVENTS or VIEW_ONLY level names the user or
        // any of the user's groups.
        return UserCalendarAccessLevel.NONE;
    }

    /**
     * Builds an entity without an id, and the domain access level is not stored. The name must be
     * non-null because it is trimmed. Resource groups are passed in already resolved, since the
     * domain object holds only their ids.
     */
    public UserCalendarEntity toUserCalendarEntity(UserCalendar userCalendar, @Nullable List<CalendarResourceGroupEntity> resourceGroups) {
        return UserCalendarEntity.builder()
                .name(userCalendar.getName().trim())
                .owner(userCalendar.getOwner())
                .shareLinkId(userCalendar.getShareLinkId())
                .resourceGroups(resourceGroups)
                .color(userCalendar.getColor())
                .build();
    }

    /**
     * An event without a calendar gets a DefaultCalendar for its owner. Otherwise the calendar is
     * converted from the event owner's point of view, so its access level describes the owner
     * rather than whoever is viewing the event.
     */
    public UserCalendarEvent toUserCalendarEvent(UserCalendarEventEntity entity) {
        Calendar calendar = entity.getCalendar() == null ? new DefaultCalendar(entity.getOwner()) : toUserCalendar(entity.getCalendar(), entity.getOwner());
        return toUserCalendarEvent(entity, calendar);
    }

    /**
     * A recurrence definition is built only when the stored pattern is non-blank. The duration is
     * then taken together with the pattern; without a pattern, the duration is dropped.
     */
    public UserCalendarEvent toUserCalendarEvent(UserCalendarEventEntity entity, Calendar calendar) {
        RecurrenceDefinition recurrenceDefinition = StringUtils.isNotBlank(entity.getRecurrencePattern()) ?
                new RecurrenceDefinition(entity.getDurationMinutes(), entity.getRecurrencePattern())
                : null;
        // A null participant collection becomes an empty immutable set. Mapped participants are
        // collected into a set, so entries that are equal after mapping collapse into one.
        // Resource ids behave differently: null stays null.
        Set<UserCalendarEventParticipant> participants = Set.of();
        if (entity.getParticipants() != null) {
            participants = entity.getParticipants().stream()
                    .map(this::toUserCalendarEventParticipant)
                    .collect(Collectors.toSet());
        }
        List<Long> resourceIds = entity.getResources() == null ? null :
                entity.getResources().stream()
                        .map(CalendarResourceEntity::getId)
                        .toList();
        // The entity's name becomes the event title.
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

    /**
     * Builds an entity without an id, participants or resources; callers must attach those
     * separately. Without a recurrence definition, both the duration and the pattern are stored as
     * null, which is what makes toUserCalendarEvent read the event back as non-recurring. A null
     * calendar entity leaves the event without a calendar, which toUserCalendarEvent reads back as
     * the owner's default calendar.
     */
    public UserCalendarEventEntity toUserCalendarEventEntity(UserCalendarEvent event, @Nullable UserCalendarEntity calendarEntity) {
        RecurrenceDefinition recurrenceDefinition = event.getRecurrenceDefinition();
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

    /**
     * A field-for-field copy, including the id and the linked view.
     */
    public ViewCalendar toViewCalendar(ViewCalendarEntity entity) {
        return ViewCalendar.builder()
                .id(entity.getId())
                .name(entity.getName())
                .owner(entity.getOwner())
                .view(entity.getView())
                .variableIdStartDateTime(entity.getVariableIdStartDateTime())
                .variableIdEndDateTime(entity.getVariableIdEndDateTime())
                .durationMinutes(entity.getDurationMinutes())
                .allDay(entity.isAllDay())
                .shareLinkId(entity.getShareLinkId())
                .nameTemplate(entity.getNameTemplate())
                .nameTemplateMonth(entity.getNameTemplateMonth())
                .nameTemplateWeek(entity.getNameTemplateWeek())
                .nameTemplateDay(entity.getNameTemplateDay())
                .descriptionTemplate(entity.getDescriptionTemplate())
                .color(entity.getColor())
                .build();
    }

    /**
     * The view is passed in already resolved and is used in place of anything the domain object
     * holds. The name is trimmed, so it must be non-null. No id is set.
     */
    public ViewCalendarEntity toViewCalendarEntity(ViewCalendar viewCalendar, UserSearchViewTable view) {
        return ViewCalendarEntity.builder()
                .name(viewCalendar.getName().trim())
                .owner(viewCalendar.getOwner())
                .view(view)
                .variableIdStartDateTime(viewCalendar.getVariableIdStartDateTime())
                .variableIdEndDateTime(viewCalendar.getVariableIdEndDateTime())
                .durationMinutes(viewCalendar.getDurationMinutes())
                .allDay(viewCalendar.isAllDay())
                .shareLinkId(viewCalendar.getShareLinkId())
                .nameTemplate(viewCalendar.getNameTemplate())
                .nameTemplateMonth(viewCalendar.getNameTemplateMonth())
                .nameTemplateWeek(viewCalendar.getNameTemplateWeek())
                .nameTemplateDay(viewCalendar.getNameTemplateDay())
                .descriptionTemplate(viewCalendar.getDescriptionTemplate())
                .color(viewCalendar.getColor())
                .build();
    }

    /**
     * Copies the id, user and status; the participant's event is not read.
     */
    public UserCalendarEventParticipant toUserCalendarEventParticipant(UserCalendarEventParticipantEntity entity) {
        return UserCalendarEventParticipant.builder()
                .id(entity.getId())
                .user(entity.getUser())
                .status(entity.getStatus())
                .build();
    }

    /**
     * Keeps the id, so the result can stand for an already stored participant.
     */
    public UserCalendarEventParticipantEntity toUserCalendarEventParticipantEntity(UserCalendarEventParticipant participant) {
        return UserCalendarEventParticipantEntity.builder()
                .id(participant.getId())
                .user(participant.getUser())
                .status(participant.getStatus())
                .build();
    }

    /**
     * Converts the linked event through toUserCalendarEvent, which in turn converts the event's
     * calendar and shares. The invitation therefore needs the participant's event to be present.
     */
    public UserCalendarEventInvitation toUserCalendarEventInvitation(UserCalendarEventParticipantEntity entity) {
        return UserCalendarEventInvitation.builder()
                .id(entity.getId())
                .user(entity.getUser())
                .event(toUserCalendarEvent(entity.getEvent()))
                .status(entity.getStatus())
                .build();
    }

    /**
     * A null criteria collection becomes an empty immutable set. The three allow flags are folded
     * into one ProcessCreateRestriction in workdays, Saturdays, holidays order.
     */
    public ProcessCalendar toProcessCalendar(ProcessCalendarEntity entity) {
        Set<ProcessCalendarCriteria> criteria = Set.of();
        if (entity.getCriteria() != null) {
            criteria = entity.getCriteria().stream()
                    .map(this::toProcessCalendarCriteria)
                    .collect(Collectors.toSet());
        }
        return ProcessCalendar.builder()
                .id(entity.getId())
                .name(entity.getName())
                .owner(entity.getOwner())
                .processDefId(entity.getProcessDefId())
                .variableIdStartDateTime(entity.getVariableIdStartDateTime())
                .variableIdEndDateTime(entity.getVariableIdEndDateTime())
                .durationMinutes(entity.getDurationMinutes())
                .allDay(entity.isAllDay())
                .shareLinkId(entity.getShareLinkId())
                .nameTemplate(entity.getNameTemplate())
                .nameTemplateMonth(entity.getNameTemplateMonth())
                .nameTemplateWeek(entity.getNameTemplateWeek())
                .nameTemplateDay(entity.getNameTemplateDay())
                .descriptionTemplate(entity.getDescriptionTemplate())
                .color(entity.getColor())
                .processCreateRestriction(new ProcessCreateRestriction(entity.isAllowWorkdays(), entity.isAllowSaturdays(), entity.isAllowHolidays()))
                .processCreateType(entity.getProcessCreateType())
                .criteria(criteria)
                .build();
    }

    /**
     * Builds an entity without an id or criteria; criteria go through
     * toProcessCalendarCriteriaEntity separately. The name is trimmed, and the create restriction
     * is unpacked into three flags, so both the name and the restriction must be non-null.
     */
    public ProcessCalendarEntity toProcessCalendarEntity(ProcessCalendar processCalendar) {
        return ProcessCalendarEntity.builder()
                .name(processCalendar.getName().trim())
                .owner(processCalendar.getOwner())
                .processDefId(processCalendar.getProcessDefId())
                .variableIdStartDateTime(processCalendar.getVariableIdStartDateTime())
                .variableIdEndDateTime(processCalendar.getVariableIdEndDateTime())
                .durationMinutes(processCalendar.getDurationMinutes())
                .allDay(processCalendar.isAllDay())
                .shareLinkId(processCalendar.getShareLinkId())
                .nameTemplate(processCalendar.getNameTemplate())
                .nameTemplateMonth(processCalendar.getNameTemplateMonth())
                .nameTemplateWeek(processCalendar.getNameTemplateWeek())
                .nameTemplateDay(processCalendar.getNameTemplateDay())
                .descriptionTemplate(processCalendar.getDescriptionTemplate())
                .color(processCalendar.getColor())
                .allowWorkdays(processCalendar.getProcessCreateRestriction().allowWorkdays())
                .allowSaturdays(processCalendar.getProcessCreateRestriction().allowSaturdays())
                .allowHolidays(processCalendar.getProcessCreateRestriction().allowHolidays())
                .processCreateType(processCalendar.getProcessCreateType())
                .build();
    }

    /**
     * Plain copy of the id, type, variable, operator and value.
     */
    public ProcessCalendarCriteria toProcessCalendarCriteria(ProcessCalendarCriteriaEntity entity) {
        return ProcessCalendarCriteria.builder()
                .id(entity.getId())
                .type(entity.getType())
                .variableId(entity.getVariableId())
                .operator(entity.getOperator())
                .value(entity.getValue())
                .build();
    }

    /**
     * Keeps the id, so the result can stand for an already stored criterion.
     */
    public ProcessCalendarCriteriaEntity toProcessCalendarCriteriaEntity(ProcessCalendarCriteria criteria) {
        return ProcessCalendarCriteriaEntity.builder()
                .id(criteria.getId())
                .type(criteria.getType())
                .variableId(criteria.getVariableId())
                .operator(criteria.getOperator())
                .value(criteria.getValue())
                .build();
    }

    /**
     * Plain copy; no events are carried over.
     */
    public ExternalCalendar toExternalCalendar(ExternalCalendarEntity externalCalendarEntity) {
        return ExternalCalendar.builder()
                .id(externalCalendarEntity.getId())
                .name(externalCalendarEntity.getName())
                .owner(externalCalendarEntity.getOwner())
                .shareLinkId(externalCalendarEntity.getShareLinkId())
                .url(externalCalendarEntity.getUrl())
                .color(externalCalendarEntity.getColor())
                .build();
    }

    /**
     * Unlike the other calendar entity builders, this one keeps the id. It also trims both the
     * name and the URL, so both must be non-null.
     */
    public ExternalCalendarEntity toExternalCalendarEntity(ExternalCalendar externalCalendar) {
        return ExternalCalendarEntity.builder()
                .id(externalCalendar.getId())
                .name(externalCalendar.getName().trim())
                .owner(externalCalendar.getOwner())
                .shareLinkId(externalCalendar.getShareLinkId())
                .url(externalCalendar.getUrl().trim())
                .color(externalCalendar.getColor())
                .build();
    }

    /**
     * Builds a new event entity from a parsed iCal event and links it to the given external
     * calendar. No id is set, so each call produces an entity that has not been stored yet.
     */
    public ExternalCalendarEventEntity toExternalCalendarEventEntity(ICalEvent iCalEvent, ExternalCalendarEntity externalCalendar) {
        return ExternalCalendarEventEntity.builder()
                .name(iCalEvent.getName())
                .description(iCalEvent.getDescription())
                .calendar(externalCalendar)
                .startDateTimeUTC(iCalEvent.getStartDateTimeUTC())
                .endDateTimeUTC(iCalEvent.getEndDateTimeUTC())
                .allDay(iCalEvent.isAllDay())
                .timeZone(iCalEvent.getTimeZone())
                .recurrencePattern(iCalEvent.getRecurrencePattern())
                .build();
    }

    /**
     * The calendar link is not copied, and the stored name becomes the title.
     */
    public ExternalCalendarEvent toExternalCalendarEvent(ExternalCalendarEventEntity eventEntity) {
        return ExternalCalendarEvent.builder()
                .id(eventEntity.getId())
                .title(eventEntity.getName())
                .description(eventEntity.getDescription())
                .startDateTimeUTC(eventEntity.getStartDateTimeUTC())
                .endDateTimeUTC(eventEntity.getEndDateTimeUTC())
                .allDay(eventEntity.isAllDay())
                .recurrencePattern(eventEntity.getRecurrencePattern())
                .timeZone(eventEntity.getTimeZone())
                .build();
    }

}
