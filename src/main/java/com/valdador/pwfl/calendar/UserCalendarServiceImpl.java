/*
 * Manages a user's calendars and the events in them, along with share links, invitation answers,
 * resource bookings and per-locale calendar-name translations. Most public methods follow the same
 * steps. They load an entity through a DAO and turn a null result into a not-found exception. They
 * check that the caller owns it or holds a matching share, validate the input, change the entity
 * and write it back. They then map it to a DTO with CalendarMapper. Event writes also check the
 * booked resources against the resource groups the target calendar allows, and send participant
 * notifications only after the entity is saved. A null calendar on an event stands for the user's
 * default calendar, which DefaultCalendarProvider supplies when the event is mapped back.
 */
package com.valdador.pwfl.calendar;

import com.valdador.pwfl.calendar.user.UserCalendarEntity;

import com.talrarex.util.Authorization;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserGroup;
import com.valdador.pwfl.calendar.event.EventDisplay;
import com.valdador.pwfl.calendar.event.EventInvitationStatus;
import com.valdador.pwfl.calendar.event.EventRruleHelper;
import com.valdador.pwfl.calendar.event.EventValidator;
import com.valdador.pwfl.calendar.event.RecurrenceDefinition;
import com.valdador.pwfl.calendar.event.RecurrenceEventExclusion;
import com.valdador.pwfl.calendar.event.RecurrenceEventExclusionService;
import com.valdador.pwfl.calendar.event.RepeatUntilType;
import com.valdador.pwfl.calendar.event.RruleDetailsDto;
import com.valdador.pwfl.calendar.event.UserCalendarEvent;
import com.valdador.pwfl.calendar.event.UserCalendarEventEntity;
import com.valdador.pwfl.calendar.event.UserCalendarEventEntityDao;
import com.valdador.pwfl.calendar.event.UserCalendarEventInvitation;
import com.valdador.pwfl.calendar.event.UserCalendarEventParticipant;
import com.valdador.pwfl.calendar.event.UserCalendarEventParticipantEntity;
import com.valdador.pwfl.calendar.event.UserCalendarEventParticipantEntityDao;
import com.valdador.pwfl.calendar.event.notification.EventNotificationService;
import com.valdador.pwfl.calendar.exception.EmptyPropertyCalendarException;
import com.valdador.pwfl.calendar.exception.EventNotFoundException;
import com.valdador.pwfl.calendar.exception.IllegalArgumentCalendarException;
import com.valdador.pwfl.calendar.exception.UnauthorizedCalendarOperationException;
import com.valdador.pwfl.calendar.exception.UnauthorizedEventOperationException;
import com.valdador.pwfl.calendar.exception.UserCalendarEventParticipantNotFoundException;
import com.valdador.pwfl.calendar.exception.UserCalendarNotFoundException;
import com.valdador.pwfl.calendar.resource.CalendarResource;
import com.valdador.pwfl.calendar.resource.CalendarResourceCheckEventExclusion;
import com.valdador.pwfl.calendar.resource.CalendarResourceEntity;
import com.valdador.pwfl.calendar.resource.CalendarResourceMapper;
import com.valdador.pwfl.calendar.resource.CalendarResourceService;
import com.valdador.pwfl.calendar.resource.exception.CalendarResourceGroupNotAllowedException;
import com.valdador.pwfl.calendar.resource.exception.CalendarResourceGroupPermissionException;
import com.valdador.pwfl.calendar.resource.exception.CalendarResourceInactiveException;
import com.valdador.pwfl.calendar.resource.exception.CalendarResourceNotFoundException;
import com.valdador.pwfl.calendar.resource.exception.CalendarResourcePermissionException;
import com.valdador.pwfl.calendar.resource.group.CalendarResourceGroup;
import com.valdador.pwfl.calendar.resource.group.CalendarResourceGroupEntity;
import com.valdador.pwfl.calendar.resource.group.CalendarResourceGroupService;
import com.valdador.pwfl.calendar.resource.tree.CalendarResourceTreeNode;
import com.valdador.pwfl.calendar.share.UserCalendarSharePermissionLevel;
import com.valdador.pwfl.calendar.support.CalendarDateConverter;
import com.valdador.pwfl.calendar.support.CalendarMapper;
import com.valdador.pwfl.calendar.support.IcalCalendarBuilder;
import com.valdador.pwfl.i18n.MessageHelperBean;
import com.valdador.pwfl.translation.ConfigElementTranslationsCache;
import com.valdador.pwfl.translation.TranslatedConfigElementType;
import com.valdador.pwfl.translation.configElements.TranslatedFieldType;
import com.valdador.pwfl.util.EditableServiceImpl;
import com.valdador.pwfl.util.exception.EmptyPropertyException;
import com.valdador.pwfl.util.exception.ServiceException;

import java.beans.ConstructorProperties;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.dmfs.rfc5545.recur.InvalidRecurrenceRuleException;
import org.jsoup.Jsoup;
import org.jsoup.safety.Safelist;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional
public class UserCalendarServiceImpl extends EditableServiceImpl<UserCalendarEntity, Long, UserCalendarEntityDao> implements UserCalendarService {

    /**
     * Loads, saves, updates and counts events by id, calendar, owner, resource and time interval.
     */
    private final UserCalendarEventEntityDao eventDao;
    private final CalendarMapper calendarMapper;
    private final IcalCalendarBuilder icalCalendarBuilder;
    private final EventRruleHelper eventRruleHelper;
    /**
     * Loads participant rows by id or status and updates or deletes single participants.
     */
    private final UserCalendarEventParticipantEntityDao eventParticipantDao;
    private final EventNotificationService eventNotificationService;
    private final CalendarResourceGroupService calendarResourceGroupService;
    private final RecurrenceEventExclusionService recurrenceEventExclusionService;
    private final CalendarResourceService calendarResourceService;
    private final MessageHelperBean messageHelper;
    private final UserCalendarTranslationDao userCalendarTranslationDao;
    /**
     * Caches translated calendar fields; calendar updates and deletions invalidate the entry for
     * that calendar id.
     */
    private final ConfigElementTranslationsCache configElementTranslationsCache;
    private final EventValidator eventValidator;
    private final CalendarResourceMapper calendarResourceMapper;
    /**
     * Supplies the Calendar DTO attached to events whose calendar entity is null.
     */
    private final DefaultCalendarProvider defaultCalendarProvider;
    /**
     * Turns the start and end strings of a deleted occurrence into LocalDateTime values, taking
     * the all-day flag into account.
     */
    private final CalendarDateConverter calendarDateConverter;

    /**
     * Setter injection fills the inherited dao field that every calendar lookup in this class
     * reads.
     */
    @Autowired
    @Override
    public void setDao(UserCalendarEntityDao dao) {
        this.dao = dao;
    }

    /**
     * Maps each calendar the DAO returns for the user, passing the same user to the mapper.
     * getEventsForResourceByPeriod uses this list as the set of calendar ids whose events the user
     * may see in full.
     */
    @Override
    public List<UserCalendar> getUserCalendarsForUser(User user) {
        return dao.findByUser(user).stream()
                .map(entity -> calendarMapper.toUserCalendar(entity, user))
                .toList();
    }

    /**
     * Only the owner passes; shares grant no access here. Ownership is tested with equals on the
     * loaded owner.
     */
    @Override
    public UserCalendar getUserCalendarForUser(Long id, User user) throws UserCalendarNotFoundException, UnauthorizedCalendarOperationException {
        UserCalendarEntity userCalendarEntity = getUserCalendarEntity(id);
        if (!userCalendarEntity.getOwner().equals(user)) {
            throw new UnauthorizedCalendarOperationException(messageHelper.getMessage("Uzytkownik_nie_jest_wlascicielem_kalendarza", new Object[]{user.getUserName(), userCalendarEntity.getName()}));
        }
        return calendarMapper.toUserCalendar(userCalendarEntity, user);
    }

    /**
     * A null from the DAO becomes UserCalendarNotFoundException, with the id placed in the
     * message.
     */
    private UserCalendarEntity getUserCalendarEntity(Long id) {
        return Optional.ofNullable(dao.get(id))
                .orElseThrow(() -> new UserCalendarNotFoundException(messageHelper.getMessage("Kalendarz_o_podanym_id_nie_istnieje", new Object[]{id})));
    }

    /**
     * Hands the join names to the DAO. Callers pass "shares" when they go on to read the
     * calendar's share list.
     */
    private UserCalendarEntity getUserCalendarEntity(Long id, String... joins) {
        return Optional.ofNullable(dao.get(id, joins))
                .orElseThrow(() -> new UserCalendarNotFoundException(messageHelper.getMessage("Kalendarz_o_podanym_id_nie_istnieje", new Object[]{id})));
    }

    /**
     * Validation and the resource-group check both run before the mapper builds the entity, so a
     * blank name, a duplicate name, a missing owner or a forbidden group stops the call before
     * dao.save.
     */
    @Override
    public UserCalendar createUserCalendar(UserCalendar userCalendar) throws EmptyPropertyException, IllegalArgumentException {
        validateCalendar(userCalendar);
        List<CalendarResourceGroupEntity> resourceGroups = getCalendarResourceGroups(userCalendar);
        UserCalendarEntity entity = calendarMapper.toUserCalendarEntity(userCalendar, resourceGroups);
        dao.save(entity);
        return calendarMapper.toUserCalendar(entity, entity.getOwner());
    }

    /**
     * Ownership is checked against the owner carried in the incoming DTO. The call then copies
     * only three things from the DTO onto the stored entity: the trimmed name, the colour and the
     * resource groups. All other DTO fields are ignored.
     */
    @Override
    public UserCalendar updateUserCalendar(long id, UserCalendar userCalendar) throws UserCalendarNotFoundException, UnauthorizedCalendarOperationException, EmptyPropertyCalendarException, IllegalArgumentException {
        UserCalendarEntity userCalendarEntity = getUserCalendarEntity(id);
        if (!userCalendarEntity.getOwner().equals(userCalendar.getOwner())) {
            throw new UnauthorizedCalendarOperationException(messageHelper.getMessage("Uzytkownik_nie_jest_wlascicielem_kalendarza", new Object[]{userCalendar.getOwner().getUserName(), userCalendarEntity.getName()}));
        }
        // Passing the stored entity lets validateCalendar skip the duplicate check when the name
        // is unchanged.
        validateCalendar(userCalendar, userCalendarEntity);
        userCalendarEntity.setName(userCalendar.getName().trim());
        userCalendarEntity.setColor(userCalendar.getColor());
        List<CalendarResourceGroupEntity> resourceGroups = getCalendarResourceGroups(userCalendar);
        // When the DTO carries no group ids, getCalendarResourceGroups returns null and the
        // calendar is stored with null groups.
        userCalendarEntity.setResourceGroups(resourceGroups);
        dao.update(userCalendarEntity);
        // Invalidated after the update, so the next translation read for this calendar goes back
        // to the DAO.
        configElementTranslationsCache.invalidateTranslations(TranslatedConfigElementType.USER_CALENDAR, userCalendarEntity.getId());
        return calendarMapper.toUserCalendar(userCalendarEntity, userCalendarEntity.getOwner());
    }

    /**
     * Returns null when no ids are given. Otherwise it resolves each id through the group service
     * and requires every group to be visible to the calendar owner, looked up by user name. For
     * example, ids [3, 7] with visible groups {3, 5} throw
     * CalendarResourceGroupPermissionException because 7 is missing. An empty id list passes,
     * since allMatch on an empty stream is true, and yields an empty list.
     */
    private List<CalendarResourceGroupEntity> getCalendarResourceGroups(UserCalendar userCalendar) {
        if (userCalendar.getResourceGroupsIds() == null) {
            return null;
        }
        List<CalendarResourceGroupEntity> resourceGroups = userCalendar.getResourceGroupsIds().stream()
                .map(calendarResourceGroupService::getCalendarResourceGroup)
                .map(calendarResourceGroup -> calendarResourceMapper.toCalendarResourceGroupEntity(calendarResourceGroup, null))
                .toList();
        String owner = userCalendar.getOwner().getUserName();
        Set<Long> allowedResourceGroups = calendarResourceGroupService.getCalendarResourceGroupsSeenByUser(owner).stream()
                .map(CalendarResourceGroup::getId)
                .collect(Collectors.toSet());
        boolean hasPermissionToAllResourceGroups = resourceGroups.stream()
                .allMatch(resourceGroup -> allowedResourceGroups.contains(resourceGroup.getId()));
        if (!hasPermissionToAllResourceGroups) {
            throw new CalendarResourceGroupPermissionException(messageHelper.getMessage("Uzytkownik_nie_ma_uprawnien_do_podanej_grupy_zasobow"));
        }
        return resourceGroups;
    }

    /**
     * The create path has no stored calendar, so the duplicate-name check always runs.
     */
    private void validateCalendar(UserCalendar userCalendar) {
        validateCalendar(userCalendar, null);
    }

    /**
     * When updating, keeping the current name (after trimming) skips the duplicate-name check, so
     * a calendar never clashes with itself. Any other name is checked, trimmed, against the
     * owner's calendars.
     */
    private void validateCalendar(UserCalendar userCalendar, @Nullable UserCalendarEntity modifiedCalendar) {
        // Null, empty and whitespace-only names all fail here and report the "name" field.
        if (StringUtils.isBlank(userCalendar.getName())) {
            throw new EmptyPropertyCalendarException("name",
                    messageHelper.getMessage("Nie_zdefiniowano_wymaganego_pola", new Object[]{messageHelper.getMessage("Nazwa")}),
                    userCalendar);
        }
        // Stays null on create, so the equals test below is false and the DAO lookup runs.
        String existingCalendarName = Optional.ofNullable(modifiedCalendar)
                .map(UserCalendarEntity::getName)
                .orElse(null);
        // The DAO lookup uses the trimmed name and the DTO's owner; the error message shows the
        // name as it was given.
        if (!userCalendar.getName().trim().equals(existingCalendarName) &&
                dao.existsCalendarWithSameNameAndOwner(userCalendar.getName().trim(), userCalendar.getOwner())) {
            throw new IllegalArgumentCalendarException(messageHelper.getMessage("Kalendarz_o_podanej_nazwie_juz_istnieje", new Object[]{userCalendar.getName()}),
                    userCalendar);
        }
        // A calendar must have an owner; this is the last of the three checks.
        if (userCalendar.getOwner() == null) {
            throw new IllegalArgumentCalendarException(messageHelper.getMessage("Wlasciciel_kalendarza_musi_byc_zdefiniowany"),
                    userCalendar);
        }
    }

    /**
     * Deletes the calendar with no target calendar, so every event in it ends with a null
     * calendar.
     */
    @Override
    public void deleteUserCalendar(Long id, User user) throws UserCalendarNotFoundException, UnauthorizedCalendarOperationException {
        deleteUserCalendar(id, user, null);
    }

    /**
     * Only the owner may delete. When newCalendarId is given, that calendar must exist and the
     * user must own it or hold an ADD_EVENTS share on it. Both checks run before any event is
     * touched. Events are detached or moved before the calendar row is deleted, and the
     * translation cache entry is dropped afterwards.
     */
    @Override
    public void deleteUserCalendar(Long id, User user, @Nullable Long newCalendarId) throws UserCalendarNotFoundException, UnauthorizedCalendarOperationException {
        UserCalendarEntity userCalendarEntity = getUserCalendarEntity(id);
        if (!userCalendarEntity.getOwner().equals(user)) {
            throw new UnauthorizedCalendarOperationException(messageHelper.getMessage("Uzytkownik_nie_jest_wlascicielem_kalendarza", new Object[]{user.getUserName(), userCalendarEntity.getName()}));
        }
        UserCalendarEntity newUserCalendarEntity = null;
        if (newCalendarId != null) {
            newUserCalendarEntity = getUserCalendarEntity(newCalendarId);
            validateCalendarAddEventsPermission(user, newUserCalendarEntity);
        }
        // Both interval bounds are null, so no time range is passed to the lookup.
        for (UserCalendarEventEntity event : eventDao.findByCalendarIdAndInterval(id, null, null)) {
            // Only events the deleting user owns move to the target calendar; events owned by
            // others get a null calendar. For example, with newCalendarId 9, an event owned by the
            // user moves to calendar 9, while an event owned by another user in the same calendar
            // gets null.
            UserCalendarEntity newCalendar = event.getOwner().equals(user) ? newUserCalendarEntity : null;
            event.setCalendar(newCalendar);
            eventDao.update(event);
        }
        dao.delete(userCalendarEntity);
        configElementTranslationsCache.invalidateTranslations(TranslatedConfigElementType.USER_CALENDAR, userCalendarEntity.getId());
    }

    /**
     * Readable by the owner or by anyone matched by a share of any permission level, whether
     * directly or through one of their groups. Stored events in the interval are mapped and then
     * passed, with the same bounds, to handleRecurrenceEvents. Either bound may be null;
     * buildIcalCalendarForShareLinkId passes both as null.
     */
    @Override
    public List<UserCalendarEvent> getEventsForUserCalendarByInterval(Long calendarId, User user, @Nullable OffsetDateTime fromDateTime, @Nullable OffsetDateTime toDateTime) throws UserCalendarNotFoundException, UnauthorizedCalendarOperationException {
        // Fetched with the "shares" join because the share list is read right below.
        UserCalendarEntity userCalendarEntity = getUserCalendarEntity(calendarId, "shares");
        boolean isCalendarSharedToUser = userCalendarEntity.getShares().stream()
                .anyMatch(share -> user.equals(share.getUser()) || user.getGroups().contains(share.getGroup()));
        if (!userCalendarEntity.getOwner().equals(user) && !isCalendarSharedToUser) {
            throw new UnauthorizedCalendarOperationException(messageHelper.getMessage("Uzytkownik_nie_ma_uprawnien_do_kalendarza", new Object[]{user.getUserName(), userCalendarEntity.getName()}));
        }
        List<UserCalendarEvent> userCalendarEvents = eventDao.findByCalendarIdAndInterval(userCalendarEntity.getId(), fromDateTime, toDateTime).stream()
                .map(calendarMapper::toUserCalendarEvent)
                .toList();
        return eventRruleHelper.handleRecurrenceEvents(userCalendarEvents, fromDateTime, toDateTime);
    }

    @Override
    public UserCalendarEvent createEvent(Long calendarId, User user, UserCalendarEvent event) throws UserCalendarNotFoundException, UnauthorizedCalendarOperationException, EmptyPropertyException, IllegalArgumentException, CalendarResourceNotFoundException, CalendarResourcePermissionException, CalendarResourceGroupNotAllowedException, CalendarResourceInactiveException {
        // A null calendarId means the default calendar. The entity stays null and the permission
        // check below returns at once.
        UserCalendarEntity userCalendarEntity = calendarId != null ? getUserCalendarEntity(calendarId, "shares") : null;
        validateCalendarAddEventsPermission(user, userCalendarEntity);
        // The owner always becomes the caller, whatever owner the DTO carried.
        event.setOwner(user);
        eventValidator.validateUserCalendarEvent(event);
        UserCalendarEventEntity entity = calendarMapper.toUserCalendarEventEntity(event, userCalendarEntity);
        // Participants are built by EventValidator from the DTO and the new entity, then attached
        // before saving.
        Set<UserCalendarEventParticipantEntity> participants = eventValidator.prepareParticipantsBeforeCreateEvent(event, entity);
        entity.setParticipants(participants);
        // For the default calendar, every group the user can see is allowed; for a real calendar,
        // only the groups attached to it. Null is passed as the exclusion, whereas updateEvent
        // passes one built from the event.
        List<CalendarResourceGroup> allowedResourceGroups = getAllowedCalendarResourceGroups(user, userCalendarEntity);
        calendarResourceService.validateResourcesUsedInEvent(event, user, allowedResourceGroups, null);
        // A null id list becomes empty, and distinct drops repeated ids. For example, ids [4, 4,
        // 6] yield two resource entities.
        List<CalendarResourceEntity> resources = Optional.ofNullable(event.getResourceIds()).orElseGet(Collections::emptyList).stream()
                .distinct()
                .map(calendarResourceService::getCalendarResource)
                .map(calendarResource -> calendarResourceMapper.toCalendarResourceEntity(calendarResource, null)).toList();
        entity.setResources(resources);
        // Zabezpieczenie na wypadek gdyby nazwa wydarzenia zawierala jakies niebezpieczne tagi HTML
        entity.setName(Jsoup.clean(entity.getName(), Safelist.basic()));
        eventDao.save(entity);
        // When calendarId was given, the saved entity's calendar is the one loaded above.
        Calendar calendar = calendarId != null ? calendarMapper.toUserCalendar(entity.getCalendar(), user) : defaultCalendarProvider.getDefaultCalendarForUser(user);
        UserCalendarEvent userCalendarEvent = calendarMapper.toUserCalendarEvent(entity, calendar);
        // Runs after the save, so each participant is notified with the DTO mapped from the stored
        // entity.
        userCalendarEvent.getParticipants().forEach(participant -> eventNotificationService.notifyParticipantAboutNewEvent(participant, userCalendarEvent));
        return userCalendarEvent;
    }

    /**
     * With no calendar entity, the result is every group visible to the user. Otherwise it is only
     * the groups attached to the calendar, and a calendar with null groups yields an empty list,
     * so no group is allowed.
     */
    private List<CalendarResourceGroup> getAllowedCalendarResourceGroups(User user, @Nullable UserCalendarEntity userCalendarEntity) {
        if (userCalendarEntity == null) {
            return calendarResourceGroupService.getCalendarResourceGroupsSeenByUser(user.getUserName());
        }
        return Optional.ofNullable(userCalendarEntity.getResourceGroups()).orElseGet(Collections::emptyList).stream()
                .map(calendarResourceMapper::toCalendarResourceGroup)
                .toList();
    }

    /**
     * A null calendar means the default calendar, and no check applies to it. Otherwise the owner
     * passes, as does a user matched by an ADD_EVENTS share, either directly or through one of
     * their groups. Shares at other permission levels do not allow adding events.
     */
    private void validateCalendarAddEventsPermission(User user, @Nullable UserCalendarEntity userCalendarEntity) throws UnauthorizedCalendarOperationException {
        if (userCalendarEntity == null) {
            return;
        }
        // The user's groups are copied into a HashSet so each share's group can be looked up by
        // contains.
        Set<UserGroup> userGroups = new HashSet<>(user.getGroups());
        boolean isCalendarSharedToUser = userCalendarEntity.getShares().stream()
                .filter(share -> share.getPermissionLevel().equals(UserCalendarSharePermissionLevel.ADD_EVENTS))
                .anyMatch(share -> user.equals(share.getUser()) || userGroups.contains(share.getGroup()));
        if (!userCalendarEntity.getOwner().equals(user) && !isCalendarSharedToUser) {
            throw new UnauthorizedCalendarOperationException(messageHelper.getMessage("Uzytkownik_nie_ma_uprawnien_do_kalendarza", new Object[]{user.getUserName(), userCalendarEntity.getName()}));
        }
    }

    /**
     * Ends a recurring series on the day before toDateTime. A toDateTime on day D gives an UNTIL
     * date equal to the ISO date of day D-1, formatted from the local date part, because
     * atOffset(UTC) attaches the offset without shifting the time. The interval number, interval
     * type and weekdays are kept. The shortened event is then pushed through updateEvent, so
     * ownership, calendar permission, validation, resource checks and notifications all apply as
     * for a normal edit.
     */
    @Override
    public void changeRecurrenceEventToUntilDate(Long eventId, User user, LocalDateTime toDateTime) throws InvalidRecurrenceRuleException {
        // The DTO is mapped from the stored event, so its participants match the current ones by
        // user name. updateEvent therefore adds and removes nobody, though participants who have
        // not declined receive an update notification.
        UserCalendarEvent oldEventToShorten = calendarMapper.toUserCalendarEvent(getUserCalendarEventEntity(eventId));
        LocalDateTime modifiedToDateTime = toDateTime.minusDays(1);
        DateTimeFormatter dateTimeFormatter = DateTimeFormatter.ISO_LOCAL_DATE;
        RecurrenceDefinition oldEventRecurrenceDefinition = oldEventToShorten.getRecurrenceDefinition();
        RruleDetailsDto rruleDetailsDto = eventRruleHelper.getDtoFromRecurrenceDefinition(oldEventRecurrenceDefinition);
        RruleDetailsDto newRruleDetailsDto = new RruleDetailsDto(
                rruleDetailsDto.repeatEveryNumber(),
                rruleDetailsDto.repeatEveryType(),
                rruleDetailsDto.weekdays(),
                RepeatUntilType.UNTIL_DAY,
                modifiedToDateTime.atOffset(ZoneOffset.UTC).format(dateTimeFormatter),
                0);
        // The new definition is built from the event's original start and end; the end is changed
        // only afterwards.
        oldEventToShorten.setRecurrenceDefinition(eventRruleHelper.getRecurrenceDefinitionFromEventDto(
                newRruleDetailsDto,
                oldEventToShorten.getStartDateTimeUTC(),
                oldEventToShorten.getEndDateTimeUTC(),
                oldEventToShorten.getRecurrenceDefinition().durationMinutes(),
                false));
        // The event's end becomes the day-before value, with the same time of day as toDateTime.
        oldEventToShorten.setEndDateTimeUTC(modifiedToDateTime);
        updateEvent(eventId, user, oldEventToShorten);
    }

    /**
     * Only the event owner may edit, and the target calendar must allow the user to add events. A
     * snapshot of the stored event is taken before any change so the update notification can show
     * old against new. The name, description, all-day flag, times, time zone, participants,
     * recurrence and resources are then overwritten from the DTO. After the update, new
     * participants get a new-event notice and remaining ones who have not declined get an update
     * notice.
     */
    @Override
    public UserCalendarEvent updateEvent(Long eventId, User user, UserCalendarEvent event) throws UserCalendarNotFoundException, EventNotFoundException, UnauthorizedEventOperationException, UnauthorizedCalendarOperationException, EmptyPropertyException, IllegalArgumentException, CalendarResourceNotFoundException, CalendarResourcePermissionException, CalendarResourceGroupNotAllowedException, CalendarResourceInactiveException {
        UserCalendarEventEntity eventToUpdate = getUserCalendarEventEntity(eventId);
        // The event goes to the default calendar when the DTO has no calendar, a calendar without
        // an id, or a DefaultCalendar instance. The calendar entity then stays null and the share
        // check is skipped.
        boolean isDefaultCalendar = event.getCalendar() == null || event.getCalendar().getId() == null || event.getCalendar() instanceof DefaultCalendar;
        UserCalendarEntity userCalendar = !isDefaultCalendar ? getUserCalendarEntity(event.getCalendar().getId(), "shares") : null;
        // The target calendar is loaded before this check, so a missing calendar id throws
        // not-found even for a non-owner.
        if (!eventToUpdate.getOwner().equals(user)) {
            throw new UnauthorizedEventOperationException(messageHelper.getMessage("Uzytkownik_nie_jest_wlascicielem_wydarzenia", new Object[]{user.getUserName(), eventToUpdate.getName()}));
        }
        validateCalendarAddEventsPermission(user, userCalendar);
        eventValidator.validateUserCalendarEvent(event);
        // Mapped before the setters below run, so it keeps the stored values.
        UserCalendarEvent originalEvent = calendarMapper.toUserCalendarEvent(eventToUpdate);
        eventToUpdate.setCalendar(userCalendar);
        // The title is sanitised with the same basic safelist that createEvent applies to names.
        eventToUpdate.setName(Jsoup.clean(event.getTitle(), Safelist.basic()));
        eventToUpdate.setDescription(event.getDescription());
        eventToUpdate.setAllDay(event.isAllDay());
        eventToUpdate.setStartDateTimeUTC(event.getStartDateTimeUTC());
        eventToUpdate.setEndDateTimeUTC(event.getEndDateTimeUTC());
        eventToUpdate.setTimeZone(event.getTimeZone());
        // Participants are matched by user name. Removed ones are taken out of the entity's
        // collection and deleted through their DAO.
        EventParticipantUpdateInfo participantChanges = computeEventParticipantChanges(event, eventToUpdate);
        eventToUpdate.getParticipants().removeAll(participantChanges.participantsToRemove());
        participantChanges.participantsToRemove.forEach(eventParticipantDao::delete);
        // The snapshot is taken after removals and before additions. Newly added users therefore
        // get only the new-event notice, and removed users get no notice.
        Set<UserCalendarEventParticipantEntity> participantsToNotifyAboutUpdate = eventToUpdate.getParticipants().stream()
                // Do uczestnikow, ktorzy wczesniej odrzucili zaproszenie, nie wysylamy powiadomienia o edycji wydarzenia
                .filter(participant -> !participant.getStatus().equals(EventInvitationStatus.DECLINED))
                .collect(Collectors.toSet());
        eventToUpdate.getParticipants().addAll(participantChanges.participantsToAdd());
        // A null recurrence definition leaves the stored pattern and duration as they were.
        if (event.getRecurrenceDefinition() != null) {
            eventToUpdate.setRecurrencePattern(event.getRecurrenceDefinition().recurrencePattern());
            eventToUpdate.setDurationMinutes(event.getRecurrenceDefinition().durationMinutes());
        }
        // Starts from the groups the target calendar allows, or from all groups the user can see
        // when the event goes to the default calendar.
        List<CalendarResourceGroup> allowedResourceGroups = new ArrayList<>();
        allowedResourceGroups.addAll(getAllowedCalendarResourceGroups(user, userCalendar));
        if (eventToUpdate.getResources() != null) {
            List<CalendarResourceGroup> groupsAlreadyUsedInThisEvent = eventToUpdate.getResources().stream()
                    .map(CalendarResourceEntity::getResourceGroup)
                    .filter(resourceGroupEntity -> allowedResourceGroups.stream().anyMatch(allowedResourceGroup -> allowedResourceGroup.getId().equals(resourceGroupEntity.getId())))
                    .map(calendarResourceMapper::toCalendarResourceGroup)
                    .toList();
            allowedResourceGroups.addAll(groupsAlreadyUsedInThisEvent);
        }
        // Passes a CalendarResourceCheckEventExclusion built from the incoming event to the
        // resource validation.
        calendarResourceService.validateResourcesUsedInEvent(event, user, allowedResourceGroups, new CalendarResourceCheckEventExclusion(event));
        // The event's resources are replaced as a whole by the distinct ids in the DTO; a null
        // list leaves it with none.
        List<CalendarResourceEntity> resources = Optional.ofNullable(event.getResourceIds()).orElseGet(Collections::emptyList).stream()
                .distinct()
                .map(calendarResourceService::getCalendarResource)
                .map(calendarResource -> calendarResourceMapper.toCalendarResourceEntity(calendarResource, null)).toList();
        eventToUpdate.setResources(resources);
        eventDao.update(eventToUpdate);
        // The mapped DTO carries the saved calendar, or the default calendar when the entity has
        // none.
        Calendar calendar = eventToUpdate.getCalendar() != null ? calendarMapper.toUserCalendar(eventToUpdate.getCalendar(), user) : defaultCalendarProvider.getDefaultCalendarForUser(user);
        UserCalendarEvent updatedEvent = calendarMapper.toUserCalendarEvent(eventToUpdate, calendar);
        participantChanges.participantsToAdd.forEach(participant -> eventNotificationService.notifyParticipantAboutNewEvent(calendarMapper.toUserCalendarEventParticipant(participant), updatedEvent));
        eventNotificationService.notifyParticipantsAboutUpdatedEvent(participantsToNotifyAboutUpdate, originalEvent, updatedEvent);
        return updatedEvent;
    }

    /**
     * Records an exclusion for the single occurrence and then creates a separate event from the
     * edited copy through createEvent, so all of createEvent's checks and notifications apply.
     * Both steps run in this call's transaction.
     */
    @Override
    public UserCalendarEvent updateSingleRecurrenceEvent(Long calendarId, User user, UserCalendarEvent eventToUpdate, RecurrenceEventExclusion eventExclusion) {
        recurrenceEventExclusionService.createRecurrenceEventExclusion(user, eventExclusion);
        return createEvent(calendarId, user, eventToUpdate);
    }

    /**
     * Splits a series. The old event is cut to end the day before toDateTime, and the edited copy
     * becomes a new event in calendarId carrying the rest.
     */
    @Override
    public UserCalendarEvent updateAllFromRecurrenceEvent(Long calendarId, Long eventId, User user, LocalDateTime toDateTime, UserCalendarEvent eventToUpdate) throws InvalidRecurrenceRuleException {
        changeRecurrenceEventToUntilDate(eventId, user, toDateTime);
        return createEvent(calendarId, user, eventToUpdate);
    }

    /**
     * A null from the event DAO becomes EventNotFoundException, with the id in the message.
     */
    private UserCalendarEventEntity getUserCalendarEventEntity(Long eventId) {
        return Optional.ofNullable(eventDao.get(eventId))
                .orElseThrow(() -> new EventNotFoundException(messageHelper.getMessage("Wydarzenie_o_podanym_id_nie_istnieje", new Object[]{eventId})));
    }

    private UserCalendarEventEntity getUserCalendarEventEntity(Long eventId, String... joins) {
        return Optional.ofNullable(eventDao.get(eventId, joins))
                .orElseThrow(() -> new EventNotFoundException(messageHelper.getMessage("Wydarzenie_o_podanym_id_nie_istnieje", new Object[]{eventId})));
    }

    /**
     * Compares the current and incoming participants by user name only. Current participants with
     * no incoming match are removed, and incoming ones with no current match are added. Users in
     * both sets keep their stored entity and status, and the incoming copy is dropped. For
     * example, current {u1 accepted, u2} and incoming {u2, u3} remove u1, add u3 and leave u2
     * untouched. A null incoming set removes everyone. Each participant must have a non-null user.
     */
    private EventParticipantUpdateInfo computeEventParticipantChanges(UserCalendarEvent event, UserCalendarEventEntity eventEntity) {
        Set<UserCalendarEventParticipantEntity> updatedParticipants = Optional.ofNullable(event.getParticipants()).orElse(Collections.emptySet()).stream()
                .map(participant -> {
                    UserCalendarEventParticipantEntity participantEntity = calendarMapper.toUserCalendarEventParticipantEntity(participant);
                    participantEntity.setEvent(eventEntity);
                    // Przy edycji wydarzenia nie zmieniamy oryginalnego statusu
                    participantEntity.setStatus(EventInvitationStatus.UNKNOWN);
                    return participantEntity;
                })
                .collect(Collectors.toSet());
        // A null collection on the entity counts as no current participants, so every incoming
        // participant is added.
        Set<UserCalendarEventParticipantEntity> currentParticipants = Optional.ofNullable(eventEntity.getParticipants()).orElse(new HashSet<>());
        //obliczanie zaproszonych użytkowników do usunięcia
        Set<UserCalendarEventParticipantEntity> participantsToRemove = new HashSet<>(currentParticipants);
        Predicate<UserCalendarEventParticipantEntity> participantShouldNotBeDeletedPredicate = existing ->
                updatedParticipants.stream().anyMatch(
                        newParticipant -> Objects.equals(existing.getUser().getUserName(), newParticipant.getUser().getUserName()));
        participantsToRemove.removeIf(participantShouldNotBeDeletedPredicate);
        //obliczanie zaproszonych użytkowników do dodania
        Set<UserCalendarEventParticipantEntity> participantsToAdd = new HashSet<>();
        updatedParticipants.forEach(newParticipant -> {
            boolean isParticipantAlreadyInvited = currentParticipants.stream()
                    .anyMatch(existing -> Objects.equals(existing.getUser().getUserName(), newParticipant.getUser().getUserName()));
            if (!isParticipantAlreadyInvited) {
                participantsToAdd.add(newParticipant);
            }
        });
        return new EventParticipantUpdateInfo(participantsToAdd, participantsToRemove);
    }

    /**
     * Only the owner may delete. If at least one participant has not declined, the event is only
     * flagged cancelled and hidden for the owner, the participants who have not declined are told
     * it was cancelled, and the result is CANCELLED. With no participants, a null set, or all
     * participants declined, the event and its exclusions are removed and the result is DELETED.
     * For example, {declined, unknown} cancels, while {declined, declined} deletes.
     */
    @Override
    public DeleteUserEventResult deleteUserEvent(Long id, User user) throws UserCalendarNotFoundException, UnauthorizedEventOperationException {
        // Fetched with the "participants" join because the participant statuses decide the
        // outcome.
        UserCalendarEventEntity eventEntity = getUserCalendarEventEntity(id, "participants");
        if (!eventEntity.getOwner().equals(user)) {
            throw new UnauthorizedEventOperationException(messageHelper.getMessage("Uzytkownik_nie_jest_wlascicielem_wydarzenia", new Object[]{user.getUserName(), eventEntity.getName()}));
        }
        // allMatch is true for an empty set, which is why the check below also requires at least
        // one participant before cancelling.
        final boolean allParticipantsDeclined = eventEntity.getParticipants() != null &&
                eventEntity.getParticipants().stream().allMatch(participant -> participant.getStatus().equals(EventInvitationStatus.DECLINED));
        if (!CollectionUtils.isEmpty(eventEntity.getParticipants()) && !allParticipantsDeclined) {
            cancelUserEvent(eventEntity);
            //zawsze chowamy tego eventa dla usera, bo chce się tego pozbyć
            hideUserCalendarEvent(eventEntity.getId(), user);
            //po usunięciu eventa notyfikujemy wszystkich zaproszonych uczestników
            eventEntity.getParticipants().stream()
                    //chyba, że ktoś odrzucił zaproszenie
                    .filter(participant -> !participant.getStatus().equals(EventInvitationStatus.DECLINED))
                    .forEach(participant -> eventNotificationService.notifyParticipantAboutEventCancellation(calendarMapper.toUserCalendarEventParticipant(participant), calendarMapper.toUserCalendarEvent(eventEntity)));
            return DeleteUserEventResult.CANCELLED;
        }
        deleteUserEvent(eventEntity);
        return DeleteUserEventResult.DELETED;
    }

    /**
     * Exclusions are deleted before the event, so none remain for an event that no longer exists.
     */
    private void deleteUserEvent(UserCalendarEventEntity eventEntity) {
        recurrenceEventExclusionService.deleteAllRecurrenceEventExclusionsForEvent(eventEntity.getId());
        eventDao.delete(eventEntity);
    }

    /**
     * The row stays in place with the cancelled flag; getInvitationsByStatusForUser filters such
     * events out.
     */
    private void cancelUserEvent(UserCalendarEventEntity eventEntity) {
        eventEntity.setCancelled(true);
        eventDao.update(eventEntity);
    }

    /**
     * Owner only. It returns the existing link id when one is set, so repeated calls give the same
     * link. Otherwise it stores a new random UUID string.
     */
    @Override
    public String generateUserCalendarShareLink(Long calendarId, User user) throws UserCalendarNotFoundException, UnauthorizedCalendarOperationException {
        UserCalendarEntity userCalendarEntity = getUserCalendarEntity(calendarId);
        if (!userCalendarEntity.getOwner().equals(user)) {
            throw new UnauthorizedCalendarOperationException(messageHelper.getMessage("Uzytkownik_nie_jest_wlascicielem_kalendarza", new Object[]{user.getUserName(), userCalendarEntity.getName()}));
        }
        if (userCalendarEntity.getShareLinkId() != null) {
            return userCalendarEntity.getShareLinkId();
        }
        String shareLinkId = UUID.randomUUID().toString();
        userCalendarEntity.setShareLinkId(shareLinkId);
        dao.update(userCalendarEntity);
        return shareLinkId;
    }

    /**
     * Finds the calendar by link id alone; no user is involved in the lookup. Events are read with
     * the owner as the reader, which passes the access check, and with no interval bounds. The
     * result goes to the iCal builder. A null id throws IllegalArgumentException before any
     * lookup.
     */
    @Override
    public net.fortuna.ical4j.model.Calendar buildIcalCalendarForShareLinkId(String shareLinkId) throws UserCalendarNotFoundException, IllegalArgumentException {
        if (shareLinkId == null) {
            throw new IllegalArgumentException(messageHelper.getMessage("Nie_podano_wymaganych_parametrow"));
        }
        UserCalendar userCalendar = dao.findOneByShareLinkId(shareLinkId)
                .map(calendarMapper::toUserCalendar)
                .orElseThrow(() -> new UserCalendarNotFoundException(messageHelper.getMessage("Nie_znaleziono_kalendarza_pod_wskazanym_linkiem", new Object[]{shareLinkId})));
        List<UserCalendarEvent> events = getEventsForUserCalendarByInterval(userCalendar.getId(), userCalendar.getOwner(), null, null);
        return icalCalendarBuilder.buildIcalCalendar(events);
    }

    /**
     * Owner only. Clearing the id means the old link no longer finds a calendar, and the next
     * generate call creates a new UUID.
     */
    @Override
    public void deleteUserCalendarShareLink(Long calendarId, User user) {
        UserCalendarEntity userCalendarEntity = getUserCalendarEntity(calendarId);
        if (!userCalendarEntity.getOwner().equals(user)) {
            throw new UnauthorizedCalendarOperationException(messageHelper.getMessage("Uzytkownik_nie_jest_wlascicielem_kalendarza", new Object[]{user.getUserName(), userCalendarEntity.getName()}));
        }
        userCalendarEntity.setShareLinkId(null);
        dao.update(userCalendarEntity);
    }

    @Override
    public UserCalendarEventParticipant acceptUserCalendarEventInvitation(UserCalendarEventParticipant userCalendarEventParticipant, User user) throws UserCalendarEventParticipantNotFoundException, UnauthorizedEventOperationException {
        return updateUserCalendarEventParticipantStatus(userCalendarEventParticipant, user, EventInvitationStatus.ACCEPTED);
    }

    @Override
    public UserCalendarEventParticipant declineUserCalendarEventInvitation(UserCalendarEventParticipant userCalendarEventParticipant, User user) throws UserCalendarEventParticipantNotFoundException, UnauthorizedEventOperationException {
        return updateUserCalendarEventParticipantStatus(userCalendarEventParticipant, user, EventInvitationStatus.DECLINED);
    }

    /**
     * Loads the participant by the DTO's id with its event joined, and only that participant's
     * user may answer. The status is overwritten whatever it was before, so an accepted invitation
     * can later be declined. The event owner is then notified with both the participant and the
     * event mapped from entities.
     */
    private UserCalendarEventParticipant updateUserCalendarEventParticipantStatus(UserCalendarEventParticipant userCalendarEventParticipant, User user, EventInvitationStatus status) {
        UserCalendarEventParticipantEntity participant = getUserCalendarEventParticipantEntity(userCalendarEventParticipant.getId(), "event");
        if (!participant.getUser().equals(user)) {
            throw new UnauthorizedEventOperationException(messageHelper.getMessage("Zaproszenie_nie_dotyczy_podanego_uzytkownika", new Object[]{user.getUserName()}));
        }
        participant.setStatus(status);
        eventParticipantDao.update(participant);
        eventNotificationService.notifyEventOwnerAboutParticipantResponse(calendarMapper.toUserCalendarEventParticipant(participant), calendarMapper.toUserCalendarEvent(participant.getEvent()));
        return calendarMapper.toUserCalendarEventParticipant(participant);
    }

    /**
     * A null from the participant DAO becomes UserCalendarEventParticipantNotFoundException.
     */
    private UserCalendarEventParticipantEntity getUserCalendarEventParticipantEntity(Long id, String... joins) {
        return Optional.ofNullable(eventParticipantDao.get(id, joins))
                .orElseThrow(() -> new UserCalendarEventParticipantNotFoundException(messageHelper.getMessage("Zaproszenie_o_podanym_id_nie_istnieje", new Object[]{id})));
    }

    /**
     * A null status is handed to the DAO unchanged. Invitations to cancelled events are dropped
     * after mapping, so the list can be shorter than the DAO result.
     */
    @Override
    public List<UserCalendarEventInvitation> getInvitationsByStatusForUser(User user, @Nullable EventInvitationStatus status) {
        return eventParticipantDao.findInvitationsByStatusForUser(user, status).stream()
                .map(calendarMapper::toUserCalendarEventInvitation)
                .filter(invitation -> !invitation.getEvent().isCancelled())
                .toList();
    }

    /**
     * Lists events booked on the resource in the period, with recurring events handled for the
     * same bounds. An event whose calendar the user neither owns nor finds among their calendars
     * is replaced by a placeholder. The placeholder keeps only a generic title, the times, the
     * all-day flag, the resource id, the owner and OCCUPIED display.
     */
    @Override
    public List<UserCalendarEvent> getEventsForResourceByPeriod(Long resourceId, User user, Period period) {
        Set<Long> allowedCalendarIds = getUserCalendarsForUser(user).stream()
                .map(Calendar::getId)
                .collect(Collectors.toSet());
        List<UserCalendarEvent> userCalendarEvents = eventDao.findByResourceIdAndInterval(resourceId, period.startDateTimeUtc(), period.endDateTimeUtc()).stream()
                .map(calendarMapper::toUserCalendarEvent)
                .toList();
        // The period's LocalDateTime bounds are read as UTC by attaching a zero offset.
        userCalendarEvents = eventRruleHelper.handleRecurrenceEvents(userCalendarEvents, period.startDateTimeUtc().atOffset(ZoneOffset.UTC), period.endDateTimeUtc().atOffset(ZoneOffset.UTC));
        return userCalendarEvents.stream()
                .map(event -> {
                    // Each event must carry a calendar, because its owner and id are read here.
                    boolean isOwner = event.getCalendar().getOwner().equals(user);
                    boolean isShared = allowedCalendarIds.contains(event.getCalendar().getId());
                    if (!isOwner && !isShared) {
                        return UserCalendarEvent.builder()
                                .title(messageHelper.getMessage("Wydarzenie"))
                                .startDateTimeUTC(event.getStartDateTimeUTC())
                                .endDateTimeUTC(event.getEndDateTimeUTC())
                                .allDay(event.isAllDay())
                                .resourceIds(List.of(resourceId))
                                .owner(event.getOwner())
                                .eventDisplay(EventDisplay.OCCUPIED)
                                .build();
                    }
                    return event;
                }).toList();
    }

    @Override
    public List<UserCalendarTranslation> getUserCalendarTranslationsForLocale(Locale locale, String... joins) {
        // Returns the DAO result directly, with the join names passed through.
        return userCalendarTranslationDao.findByLocale(locale, joins);
    }

    @Override
    public void updateUserCalendarTranslation(Long id, String newValue) {
        UserCalendarTranslation userCalendarTranslation = getUserCalendarTranslationEntity(id);
        userCalendarTranslation.setValue(newValue);
        userCalendarTranslationDao.update(userCalendarTranslation);
    }

    @Override
    public void deleteUserCalendarTranslation(Long id) {
        UserCalendarTranslation userCalendarTranslation = getUserCalendarTranslationEntity(id);
        userCalendarTranslationDao.delete(userCalendarTranslation);
    }

    /**
     * The calendar is loaded from userCalendarId only when the translation has no entity yet;
     * otherwise that argument is ignored. The call returns the id produced by the save.
     */
    @Override
    public Long addUserCalendarTranslation(Long userCalendarId, UserCalendarTranslation userCalendarTranslation) {
        if (userCalendarTranslation.getTranslatedEntity() == null) {
            userCalendarTranslation.setTranslatedEntity(getUserCalendarEntity(userCalendarId));
        }
        validateUserCalendarTranslation(userCalendarTranslation);
        return userCalendarTranslationDao.save(userCalendarTranslation);
    }

    /**
     * Both the translated entity and the field type are required. A translation the DAO reports as
     * already existing is rejected with ServiceException.
     */
    private void validateUserCalendarTranslation(UserCalendarTranslation userCalendarTranslation) {
        if (userCalendarTranslation.getTranslatedEntity() == null || userCalendarTranslation.getTranslatedFieldType() == null) {
            throw new ServiceException(messageHelper.getMessage("Jedno_z_wymaganych_pol_jest_puste"));
        }
        if (userCalendarTranslationDao.translationExists(userCalendarTranslation)) {
            throw new ServiceException(messageHelper.getMessage("Tlumaczenie_dla_kalendarza_uzytkownika_juz_istnieje", new Object[]{userCalendarTranslation.getTranslatedEntity().getId()}));
        }
    }

    @Override
    public void deleteUserCalendarTranslationsForLocale(Locale locale) {
        // Deletes each translation found for the locale one by one.
        userCalendarTranslationDao.findByLocale(locale).forEach(userCalendarTranslationDao::delete);
    }

    @Override
    public String getUserCalendarTranslation(Long entityId, TranslatedFieldType fieldType) {
        // Uses the locale bound to the current thread by LocaleContextHolder.
        return getUserCalendarTranslation(entityId, fieldType, LocaleContextHolder.getLocale());
    }

    @Override
    public String getUserCalendarTranslation(Long entityId, TranslatedFieldType fieldType, Locale locale) {
        // The cache is keyed by locale, calendar type, entity id and field; the supplier reads
        // from the DAO.
        return configElementTranslationsCache.getTranslation(locale, TranslatedConfigElementType.USER_CALENDAR, entityId, fieldType, () -> userCalendarTranslationDao.getUserCalendarTranslation(entityId, fieldType, locale));
    }

    private UserCalendarTranslation getUserCalendarTranslationEntity(Long id) {
        return Optional.ofNullable(userCalendarTranslationDao.get(id))
                .orElseThrow(() -> new ServiceException(messageHelper.getMessage("Tlumaczenie_kalendarza_uzytkownika_nie_istnieje", new Object[]{id})));
    }

    /**
     * Limits the user's resource tree to the groups attached to the calendar and passes the
     * allowed inactive resources through unchanged. The calendar's owner is not compared with the
     * given user name.
     */
    @Override
    public List<CalendarResourceTreeNode> getResourceTreeForCalendar(Long calendarId, String username, @Nullable List<Long> allowedInactiveResources) {
        UserCalendarEntity userCalendar = getUserCalendarEntity(calendarId);
        List<Long> allowedGroupIds = userCalendar.getResourceGroups().stream().map(CalendarResourceGroupEntity::getId).toList();
        return calendarResourceService.getCalendarResourceTreeForUser(username, allowedGroupIds, allowedInactiveResources);
    }

    @Override
    public long countCalendarEventsOwnedByUser(@Nullable Long calendarId, User user) {
        // A null calendarId is passed to the DAO unchanged.
        return eventDao.countByCalendarIdAndOwner(calendarId, user);
    }

    /**
     * Owner only. Sets the hidden flag; the event row and participants stay.
     */
    @Override
    public void hideUserCalendarEvent(long eventId, User user) throws EventNotFoundException, UnauthorizedEventOperationException {
        UserCalendarEventEntity eventEntity = getUserCalendarEventEntity(eventId);
        if (!eventEntity.getOwner().equals(user)) {
            throw new UnauthorizedEventOperationException(messageHelper.getMessage("Uzytkownik_nie_jest_wlascicielem_wydarzenia", new Object[]{user.getUserName(), eventEntity.getName()}));
        }
        eventEntity.setHidden(true);
        eventDao.update(eventEntity);
    }

    /**
     * Restricted to administrators, checked by user name. Offset bounds are converted to UTC local
     * times, so 10:00+02:00 becomes 08:00, and a null bound stays null.
     */
    @Override
    public long countEventsUsedByResourceInPeriod(long resourceId, User user, @Nullable OffsetDateTime fromDateTime, @Nullable OffsetDateTime toDateTime) throws UnauthorizedEventOperationException {
        if (!Authorization.checkIsUserAdmin(user.getUserName())) {
            throw new UnauthorizedEventOperationException(messageHelper.getMessage("Wymagane_uprawnienia_administratora"));
        }
        LocalDateTime fromDateTimeUtc = fromDateTime != null ? fromDateTime.atZoneSameInstant(ZoneOffset.UTC).toLocalDateTime() : null;
        LocalDateTime toDateTimeUtc = toDateTime != null ? toDateTime.atZoneSameInstant(ZoneOffset.UTC).toLocalDateTime() : null;
        return eventDao.countByResourceIdAndInterval(resourceId, fromDateTimeUtc, toDateTimeUtc);
    }

    /**
     * Restricted to administrators. The resource is loaded first, so an unknown id fails before
     * any event changes. Every event on the resource in the interval is flagged cancelled.
     * Participants who have not declined are notified per event. Each owner then gets one notice
     * listing their cancelled events and the resource.
     */
    @Override
    public void cancelUserEventsUsingResourceInPeriod(long resourceId, User user, @Nullable OffsetDateTime fromDateTime, @Nullable OffsetDateTime toDateTime) throws UnauthorizedEventOperationException, CalendarResourceNotFoundException {
        if (!Authorization.checkIsUserAdmin(user.getUserName())) {
            throw new UnauthorizedEventOperationException(messageHelper.getMessage("Wymagane_uprawnienia_administratora"));
        }
        CalendarResource calendarResource = calendarResourceService.getCalendarResource(resourceId);
        LocalDateTime fromDateTimeUtc = fromDateTime != null ? fromDateTime.atZoneSameInstant(ZoneOffset.UTC).toLocalDateTime() : null;
        LocalDateTime toDateTimeUtc = toDateTime != null ? toDateTime.atZoneSameInstant(ZoneOffset.UTC).toLocalDateTime() : null;
        List<UserCalendarEventEntity> events = eventDao.findByResourceIdAndInterval(resourceId, fromDateTimeUtc, toDateTimeUtc);
        // Grouped before cancelling, but the lists hold the same entity objects, so the owner
        // notices are mapped after the cancelled flag is set.
        Map<User, List<UserCalendarEventEntity>> eventsByOwner = events.stream().collect(Collectors.groupingBy(UserCalendarEventEntity::getOwner));
        events.forEach(this::cancelUserEvent);
        events.forEach(event -> event.getParticipants().stream()
                // Do uczestnikow, ktorzy wczesniej odrzucili zaproszenie, nie wysylamy powiadomienia o odwolaniu wydarzenia
                .filter(participant -> !participant.getStatus().equals(EventInvitationStatus.DECLINED))
                .forEach(participant -> eventNotificationService.notifyParticipantAboutEventCancellation(calendarMapper.toUserCalendarEventParticipant(participant), calendarMapper.toUserCalendarEvent(event))));
        eventsByOwner.forEach((owner, eventsList) -> {
            List<UserCalendarEvent> userCalendarEvents = eventsList.stream()
                    .map(calendarMapper::toUserCalendarEvent).toList();
            eventNotificationService.notifyEventOwnerAboutEventCancellationDueToResourceDeactivation(owner, userCalendarEvents, calendarResource);
        });
    }

    /**
     * After one occurrence of a series is deleted, creates a cancelled one-off copy at that slot
     * when any participant has accepted or not yet answered. With no such invitation it returns
     * early, before the ownership check. The copy is passed to createEvent, which saves it and
     * notifies its participants.
     */
    @Override
    public void createCancelledEventForDeletedSingleRecurrenceEvent(Long calendarId, Long eventId, User user, String startDateTime, String endDateTime, boolean allDay) {
        List<UserCalendarEventParticipantEntity> invitations = eventParticipantDao.findInvitationsByStatusesForEvent(eventId, List.of(EventInvitationStatus.ACCEPTED, EventInvitationStatus.UNKNOWN));
        if(invitations.isEmpty()) return;
        UserCalendarEventEntity eventEntity = getUserCalendarEventEntity(eventId);
        if (!eventEntity.getOwner().equals(user)) {
            throw new UnauthorizedEventOperationException(messageHelper.getMessage("Uzytkownik_nie_jest_wlascicielem_wydarzenia", new Object[]{user.getUserName(), eventEntity.getName()}));
        }
        UserCalendarEvent userCalendarEvent = calendarMapper.toUserCalendarEvent(eventEntity);
        // Clearing the id makes createEvent build a new row rather than reuse the series id.
        userCalendarEvent.setId(null);
        userCalendarEvent.setCancelled(true);
        userCalendarEvent.setStartDateTimeUTC(calendarDateConverter.toLocalDateTime(startDateTime, allDay));
        userCalendarEvent.setEndDateTimeUTC(calendarDateConverter.toLocalDateTime(endDateTime, allDay));
        userCalendarEvent.setAllDay(allDay);
        // The copy has no recurrence, so it covers only the given slot.
        userCalendarEvent.setRecurrenceDefinition(null);
        // Participant ids are cleared so new participant rows are created for the copy.
        userCalendarEvent.getParticipants().forEach(userCalendarEventParticipant -> userCalendarEventParticipant.setId(null));
        createEvent(calendarId, user, userCalendarEvent);
    }

    @Override
    public UserCalendarEvent getUserCalendarEvent(long eventId, User user) throws EventNotFoundException, UnauthorizedEventOperationException {
        // Owner only; the owner is compared on the mapped DTO.
        UserCalendarEvent userCalendarEvent = calendarMapper.toUserCalendarEvent(getUserCalendarEventEntity(eventId));
        if (!userCalendarEvent.getOwner().equals(user)) {
            throw new UnauthorizedEventOperationException(messageHelper.getMessage("Uzytkownik_nie_jest_wlascicielem_wydarzenia", new Object[]{user.getUserName(), userCalendarEvent.getTitle()}));
        }
        return userCalendarEvent;
    }

    /**
     * The names listed in ConstructorProperties follow the parameter order, one per injected
     * collaborator.
     */
    @ConstructorProperties({"eventDao", "calendarMapper", "icalCalendarBuilder", "eventRruleHelper",
            "eventParticipantDao", "eventNotificationService", "calendarResourceGroupService",
            "recurrenceEventExclusionService", "calendarResourceService", "messageHelper", "userCalendarTranslationDao",
            "configElementTranslationsCache", "eventValidator", "calendarResourceMapper", "defaultCalendarProvider",
            "calendarDateConverter"})
    @Autowired
    public UserCalendarServiceImpl(final UserCalendarEventEntityDao eventDao, final CalendarMapper calendarMapper,
            final IcalCalendarBuilder icalCalendarBuilder, final EventRruleHelper eventRruleHelper,
            final UserCalendarEventParticipantEntityDao eventParticipantDao,
            final EventNotificationService eventNotificationService,
            final CalendarResourceGroupService calendarResourceGroupService,
            final RecurrenceEventExclusionService recurrenceEventExclusionService,
            final CalendarResourceService calendarResourceService, final MessageHelperBean messageHelper,
            final UserCalendarTranslationDao userCalendarTranslationDao,
            final ConfigElementTranslationsCache configElementTranslationsCache, final EventValidator eventValidator,
            final CalendarResourceMapper calendarResourceMapper, final DefaultCalendarProvider defaultCalendarProvider,
            final CalendarDateConverter calendarDateConverter) {
        this.eventDao = eventDao;
        this.calendarMapper = calendarMapper;
        this.icalCalendarBuilder = icalCalendarBuilder;
        this.eventRruleHelper = eventRruleHelper;
        this.eventParticipantDao = eventParticipantDao;
        this.eventNotificationService = eventNotificationService;
        this.calendarResourceGroupService = calendarResourceGroupService;
        this.recurrenceEventExclusionService = recurrenceEventExclusionService;
        this.calendarResourceService = calendarResourceService;
        this.messageHelper = messageHelper;
        this.userCalendarTranslationDao = userCalendarTranslationDao;
        this.configElementTranslationsCache = configElementTranslationsCache;
        this.eventValidator = eventValidator;
        this.calendarResourceMapper = calendarResourceMapper;
        this.defaultCalendarProvider = defaultCalendarProvider;
        this.calendarDateConverter = calendarDateConverter;
    }

    /**
     * Result of computeEventParticipantChanges: participants new to the event, and stored
     * participants no longer present, both matched by user name.
     */
    private record EventParticipantUpdateInfo(Set<UserCalendarEventParticipantEntity> participantsToAdd, Set<UserCalendarEventParticipantEntity> participantsToRemove) {
    }

}
