/*
 * Manages user-owned calendars and their events: calendar create, update and delete; event
 * creation and editing with participants and booked resources; cancellation versus deletion;
 * share-link iCal export; invitation answers; admin cancellations by resource; and per-locale
 * calendar translations. Most public methods follow one path: load the entity through dao or
 * eventDao (a null becomes a not-found exception), check ownership or sharing, validate, change
 * the entity, persist it, then map it with calendarMapper and notify through
 * eventNotificationService. Recurring-series edits are built from other methods here, such as
 * shortening a series with changeRecurrenceEventToUntilDate and then calling createEvent. An event
 * whose calendar is null is returned with the user's default calendar from defaultCalendarService.
 * Translation reads go through configElementTranslationsCache, which calendar updates and deletes
 * invalidate.
 */
package com.valdador.pwfl.calendar.user;

import com.talrarex.util.Authorization;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserGroup;
import com.valdador.pwfl.calendar.Calendar;
import com.valdador.pwfl.calendar.CalendarType;
import com.valdador.pwfl.calendar.DefaultCalendar;
import com.valdador.pwfl.calendar.Period;
import com.valdador.pwfl.calendar.UserCalendar;
import com.valdador.pwfl.calendar.calendarSet.CalendarSetService;
import com.valdador.pwfl.calendar.calendarSet.domain.CalendarId;
import com.valdador.pwfl.calendar.defaultCalendar.api.DefaultCalendarService;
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
import com.valdador.pwfl.calendar.event.notification.EventNotificationService;
import com.valdador.pwfl.calendar.exception.EmptyPropertyCalendarException;
import com.valdador.pwfl.calendar.exception.EventNotFoundException;
import com.valdador.pwfl.calendar.exception.IllegalArgumentCalendarException;
import com.valdador.pwfl.calendar.exception.UnauthorizedCalendarOperationException;
import com.valdador.pwfl.calendar.exception.UnauthorizedEventOperationException;
import com.valdador.pwfl.calendar.exception.UserCalendarEventParticipantNotFoundException;
import com.valdador.pwfl.calendar.exception.UserCalendarNotFoundException;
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
import com.valdador.pwfl.calendar.support.CalendarDateConverter;
import com.valdador.pwfl.calendar.support.IcalCalendarBuilder;
import com.valdador.pwfl.calendar.user.api.UserCalendarService;
import com.valdador.pwfl.i18n.MessageHelperBean;
import com.valdador.pwfl.translation.ConfigElementTranslationsCache;
import com.valdador.pwfl.translation.TranslatedConfigElementType;
import com.valdador.pwfl.translation.configElements.TranslatedFieldType;
import com.valdador.pwfl.util.EditableServiceImpl;
import com.valdador.pwfl.util.exception.EmptyPropertyException;
import com.valdador.pwfl.util.exception.ServiceException;

import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import lombok.AllArgsConstructor;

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
@AllArgsConstructor(onConstructor_ = {@Autowired})
@Transactional
class UserCalendarServiceImpl extends EditableServiceImpl<UserCalendarEntity, Long, UserCalendarEntityDao> implements UserCalendarService {

    private final UserCalendarEventEntityDao eventDao;
    private final UserCalendarMapper calendarMapper;
    private final IcalCalendarBuilder icalCalendarBuilder;
    private final EventRruleHelper eventRruleHelper;
    private final UserCalendarEventParticipantEntityDao eventParticipantDao;
    private final EventNotificationService eventNotificationService;
    private final CalendarResourceGroupService calendarResourceGroupService;
    private final RecurrenceEventExclusionService recurrenceEventExclusionService;
    private final CalendarResourceService calendarResourceService;
    // Resolves the message keys used for every exception text and for the generic title of
    // anonymised events.
    private final MessageHelperBean messageHelper;
    private final UserCalendarTranslationDao userCalendarTranslationDao;
    private final ConfigElementTranslationsCache configElementTranslationsCache;
    private final EventValidator eventValidator;
    private final CalendarResourceMapper calendarResourceMapper;
    private final DefaultCalendarService defaultCalendarService;
    private final CalendarDateConverter calendarDateConverter;
    private final CalendarSetService calendarSetService;

    // The inherited dao field is not one of the constructor-injected finals, so it is set by
    // setter injection. Every calendar load, save, update and delete in this class goes through
    // it.
    @Autowired
    public void setDao(UserCalendarEntityDao dao) {
        this.dao = dao;
    }

    // Each entity returned by findByUser is mapped relative to this user.
    // getEventsForResourceByPeriod reuses this list to decide which calendars' events the user may
    // see in full.
    @Override
    public List<UserCalendar> getCalendars(User user) {
        return dao.findByUser(user)
                .stream()
                .map(entity -> calendarMapper.toUserCalendar(entity, user))
                .toList();
    }

    // Read access is wider than ownership, because hasAccessToCalendar also accepts shares and
    // calendar sets. The entity is loaded without the shares join, so the shares are read from the
    // loaded entity during the check.
    @Override
    public UserCalendar getCalendar(Long id, User user) throws UserCalendarNotFoundException, UnauthorizedCalendarOperationException {
        var userCalendarEntity = getUserCalendarEntity(id);
        if(!hasAccessToCalendar(userCalendarEntity, user)) {
            throw new UnauthorizedCalendarOperationException(
                    messageHelper.getMessage("Uzytkownik_nie_ma_uprawnien_do_kalendarza", user.getUserName(), userCalendarEntity.getName())
            );
        }
        return calendarMapper.toUserCalendar(userCalendarEntity, user);
    }

    // Turns a null from dao.get into UserCalendarNotFoundException, so callers can use the result
    // without a null check.
    private UserCalendarEntity getUserCalendarEntity(Long id) {
        return Optional.ofNullable(dao.get(id))
                .orElseThrow(() -> new UserCalendarNotFoundException(
                        messageHelper.getMessage("Kalendarz_o_podanym_id_nie_istnieje", id)
                ));
    }

    // Same as the single-argument loader, but forwards fetch names such as "shares" to dao.get.
    // Callers use it where they read those associations right after loading.
    private UserCalendarEntity getUserCalendarEntity(Long id, String ... joins) {
        return Optional.ofNullable(dao.get(id, joins))
                .orElseThrow(() -> new UserCalendarNotFoundException(
                        messageHelper.getMessage("Kalendarz_o_podanym_id_nie_istnieje", id)
                ));
    }

    // The argument must be a UserCalendar, otherwise the cast throws ClassCastException.
    // Validation runs before the resource groups are resolved, so a calendar without an owner is
    // rejected before getCalendarResourceGroups reads the owner's user name. The result is mapped
    // for the owner stored on the saved entity.
    @Override
    public UserCalendar createCalendar(Calendar calendar) throws EmptyPropertyException, IllegalArgumentException {
        var userCalendar = (UserCalendar) calendar;
        validateCalendar(userCalendar);
        var resourceGroups = getCalendarResourceGroups(userCalendar);
        var entity = calendarMapper.toUserCalendarEntity(userCalendar, resourceGroups);
        dao.save(entity);
        return calendarMapper.toUserCalendar(entity, entity.getOwner());
    }

    // The owner on the incoming calendar stands for the caller and must equal the stored owner.
    // Passing the stored entity to validateCalendar lets a calendar keep its own name without
    // failing the duplicate check. Only the trimmed name, the color and the resource groups are
    // copied. The translation cache entry for this id is dropped after the update, so later name
    // reads reload.
    @Override
    public UserCalendar updateCalendar(long id, Calendar calendar) throws UserCalendarNotFoundException, UnauthorizedCalendarOperationException, EmptyPropertyCalendarException, IllegalArgumentException {
        var userCalendar = (UserCalendar) calendar;
        var userCalendarEntity = getUserCalendarEntity(id);
        if(!userCalendarEntity.getOwner().equals(userCalendar.getOwner())) {
            throw new UnauthorizedCalendarOperationException(
                    messageHelper.getMessage("Uzytkownik_nie_jest_wlascicielem_kalendarza", userCalendar.getOwner().getUserName(), userCalendarEntity.getName())
            );
        }
        validateCalendar(userCalendar, userCalendarEntity);
        userCalendarEntity.setName(userCalendar.getName().trim());
        userCalendarEntity.setColor(userCalendar.getColor());
        var resourceGroups = getCalendarResourceGroups(userCalendar);
        userCalendarEntity.setResourceGroups(resourceGroups);
        dao.update(userCalendarEntity);
        configElementTranslationsCache.invalidateTranslations(TranslatedConfigElementType.USER_CALENDAR, userCalendarEntity.getId());
        return calendarMapper.toUserCalendar(userCalendarEntity, userCalendarEntity.getOwner());
    }

    // Looks up each requested group id through calendarResourceGroupService and maps it to an
    // entity, then requires every resulting id to be among the groups the owner can see. Example:
    // ids 3 and 7, with the owner seeing 3 and 5, fail on 7 with
    // CalendarResourceGroupPermissionException. Null ids return null, which updateCalendar stores
    // as the groups value. An empty list passes, because allMatch over no elements is true.
    // Duplicate ids are not removed.
    private List<CalendarResourceGroupEntity> getCalendarResourceGroups(UserCalendar userCalendar) {
        if (userCalendar.getResourceGroupsIds() == null) {
            return null;
        }
        var resourceGroups = userCalendar.getResourceGroupsIds()
                .stream()
                .map(calendarResourceGroupService::getCalendarResourceGroup)
                .map(calendarResourceGroup -> calendarResourceMapper.toCalendarResourceGroupEntity(calendarResourceGroup, null))
                .toList();
        var owner = userCalendar.getOwner().getUserName();
        var allowedResourceGroups = calendarResourceGroupService.getCalendarResourceGroupsSeenByUser(owner)
                .stream()
                .map(CalendarResourceGroup::getId)
                .collect(Collectors.toSet());
        var hasPermissionToAllResourceGroups = resourceGroups.stream()
                .allMatch(resourceGroup -> allowedResourceGroups.contains(resourceGroup.getId()));
        if (!hasPermissionToAllResourceGroups) {
            throw new CalendarResourceGroupPermissionException(
                    messageHelper.getMessage("Uzytkownik_nie_ma_uprawnien_do_podanej_grupy_zasobow")
            );
        }
        return resourceGroups;
    }

    private void validateCalendar(UserCalendar userCalendar) {
        validateCalendar(userCalendar, null);
    }

    // The checks run in this order: a non-blank name, a name unique for the owner, then an owner
    // present. The nullable entity is the calendar being updated, or null when creating one.
    private void validateCalendar(UserCalendar userCalendar, @Nullable UserCalendarEntity modifiedCalendar) {
        if (StringUtils.isBlank(userCalendar.getName())) {
            throw new EmptyPropertyCalendarException(
                    "name",
                    messageHelper.getMessage("Nie_zdefiniowano_wymaganego_pola", messageHelper.getMessage("Nazwa")),
                    userCalendar
            );
        }
        // On update the stored name is the baseline. When the trimmed new name equals it, the
        // uniqueness query is skipped, so saving " Team " over a stored "Team" passes. A name
        // already used by another calendar of the same owner fails.
        var existingCalendarName = Optional.ofNullable(modifiedCalendar)
                .map(UserCalendarEntity::getName)
                .orElse(null);
        // Names are compared after trimming, because updateCalendar stores the trimmed name.
        var trimmedName = userCalendar.getName().trim();
        if (!trimmedName.equals(existingCalendarName) &&
                dao.existsCalendarWithSameNameAndOwner(trimmedName, userCalendar.getOwner())) {
            throw new IllegalArgumentCalendarException(
                    messageHelper.getMessage("Kalendarz_o_podanej_nazwie_juz_istnieje", userCalendar.getName()),
                    userCalendar
            );
        }
        if(userCalendar.getOwner() == null) {
            throw new IllegalArgumentCalendarException(
                    messageHelper.getMessage("Wlasciciel_kalendarza_musi_byc_zdefiniowany"),
                    userCalendar
            );
        }
    }

    @Override
    public void deleteCalendar(Long id, User user) throws UserCalendarNotFoundException, UnauthorizedCalendarOperationException {
        deleteCalendar(id, user, null);
    }

    // Only the owner may delete. When newCalendarId is set, the target must accept events from
    // this user (owner or ADD_EVENTS share), and this is checked before anything changes. Events
    // are detached before dao.delete. The user's own events move to the target, or to no calendar
    // when none is given. Events of other users in this calendar always get a null calendar.
    @Override
    public void deleteCalendar(Long id, User user, @Nullable Long newCalendarId) throws UserCalendarNotFoundException, UnauthorizedCalendarOperationException {
        var userCalendarEntity = getUserCalendarEntity(id);
        if(!userCalendarEntity.getOwner().equals(user)) {
            throw new UnauthorizedCalendarOperationException(
                    messageHelper.getMessage("Uzytkownik_nie_jest_wlascicielem_kalendarza", user.getUserName(), userCalendarEntity.getName())
            );
        }
        UserCalendarEntity newUserCalendarEntity = null;
        if (newCalendarId != null) {
            newUserCalendarEntity = getUserCalendarEntity(newCalendarId);
            validateCalendarAddEventsPermission(user, newUserCalendarEntity);
        }
        for (UserCalendarEventEntity event : eventDao.findByCalendarIdAndInterval(id, null, null)) {
            UserCalendarEntity newCalendar = event.getOwner().equals(user) ? newUserCalendarEntity : null;
            event.setCalendar(newCalendar);
            eventDao.update(event);
        }
        // After the row is removed, the cached translations are cleared. Every calendar-set
        // membership keyed by this id and the USER type is also removed.
        dao.delete(userCalendarEntity);
        configElementTranslationsCache.invalidateTranslations(TranslatedConfigElementType.USER_CALENDAR, userCalendarEntity.getId());
        calendarSetService.deleteCalendarFromAllSets(new CalendarId(id, calendarType()), user);
    }

    // The shares join is fetched because hasAccessToCalendar reads the shares next. Stored events
    // in the interval are mapped without a calendar argument. The list and the same bounds go to
    // eventRruleHelper for recurrence handling before it is returned. buildIcalCalendar calls this
    // with both bounds null.
    @Override
    public List<UserCalendarEvent> getEventsForCalendarByInterval(Long calendarId, User user, @Nullable OffsetDateTime fromDateTime, @Nullable OffsetDateTime toDateTime) throws UserCalendarNotFoundException, UnauthorizedCalendarOperationException {
        var userCalendarEntity = getUserCalendarEntity(calendarId, "shares");
        if(!hasAccessToCalendar(userCalendarEntity, user)) {
            throw new UnauthorizedCalendarOperationException(
                    messageHelper.getMessage("Uzytkownik_nie_ma_uprawnien_do_kalendarza", user.getUserName(), userCalendarEntity.getName())
            );
        }
        var userCalendarEvents = eventDao.findByCalendarIdAndInterval(userCalendarEntity.getId(), fromDateTime, toDateTime)
                .stream()
                .map(calendarMapper::toUserCalendarEvent)
                .toList();
        return eventRruleHelper.handleRecurrenceEvents(userCalendarEvents, fromDateTime, toDateTime);
    }

    // A null calendarId targets the user's default calendar. No entity is loaded, the add-events
    // check returns at once, and the allowed resource groups become all groups the user can see.
    // The owner is set to the caller before validation, so a payload owner is replaced. All
    // validation, including the resource checks, runs before eventDao.save, and participants are
    // notified only after the save.
    @Override
    public UserCalendarEvent createEvent(Long calendarId, User user, UserCalendarEvent event) throws UserCalendarNotFoundException, UnauthorizedCalendarOperationException, EmptyPropertyException, IllegalArgumentException, CalendarResourceNotFoundException, CalendarResourcePermissionException, CalendarResourceGroupNotAllowedException, CalendarResourceInactiveException {
        var userCalendarEntity = calendarId != null ? getUserCalendarEntity(calendarId, "shares") : null;
        validateCalendarAddEventsPermission(user, userCalendarEntity);
        event.setOwner(user);
        eventValidator.validateUserCalendarEvent(event);
        var entity = calendarMapper.toUserCalendarEventEntity(event, userCalendarEntity);

        var participants = eventValidator.prepareParticipantsBeforeCreateEvent(event, entity);

        entity.setParticipants(participants);

        var allowedResourceGroups = getAllowedCalendarResourceGroups(user, userCalendarEntity);
        // Null is passed as the last argument here, while updateEvent passes a
        // CalendarResourceCheckEventExclusion built from its event.
        calendarResourceService.validateResourcesUsedInEvent(event, user, allowedResourceGroups, null);

        // Resource ids are de-duplicated with distinct, so listing id 5 twice books it once. A
        // null list means no resources.
        var resources = Optional.ofNullable(event.getResourceIds())
                .orElseGet(Collections::emptyList)
                .stream()
                .distinct()
                .map(calendarResourceService::getCalendarResource)
                .map(calendarResource -> calendarResourceMapper.toCalendarResourceEntity(calendarResource, null))
                .toList();
        entity.setResources(resources);
        // Jsoup.clean with Safelist.basic keeps simple formatting markup and strips other tags
        // from the name, so "<b>Demo</b><script>x</script>" becomes "<b>Demo</b>".
        entity.setName(Jsoup.clean(entity.getName(), Safelist.basic()));
        eventDao.save(entity);
        // The returned event carries the user calendar it was saved in, or the default calendar
        // when calendarId was null. updateEvent resolves a null calendar the same way.
        Calendar calendar = calendarId != null
                ? calendarMapper.toUserCalendar(entity.getCalendar(), user)
                : defaultCalendarService.getDefaultCalendarForUser(user);
        var userCalendarEvent = calendarMapper.toUserCalendarEvent(entity, calendar);
        userCalendarEvent.getParticipants().forEach(
                participant -> eventNotificationService.notifyParticipantAboutNewEvent(participant, userCalendarEvent)
        );
        return userCalendarEvent;
    }

    // Without a calendar entity, the allowed groups are all groups the user can see. With one,
    // they are the groups configured on that calendar, and a null group list yields an empty list,
    // so no group is allowed.
    private List<CalendarResourceGroup> getAllowedCalendarResourceGroups(User user, @Nullable UserCalendarEntity userCalendarEntity) {
        if (userCalendarEntity == null)
            return calendarResourceGroupService.getCalendarResourceGroupsSeenByUser(user.getUserName());

        return Optional.ofNullable(userCalendarEntity.getResourceGroups())
                .orElseGet(Collections::emptyList)
                .stream()
                .map(calendarResourceMapper::toCalendarResourceGroup)
                .toList();
    }

    // Grants add rights to the owner, or to anyone with an ADD_EVENTS share addressed to them
    // directly or to one of their groups. Shares at other levels fail this check, though
    // hasAccessToCalendar accepts them for reading. A null calendar stands for the default
    // calendar and is not checked. The user's groups are copied into a HashSet for the contains
    // lookups inside the share loop.
    private void validateCalendarAddEventsPermission(User user, @Nullable UserCalendarEntity userCalendarEntity) throws UnauthorizedCalendarOperationException {
        if (userCalendarEntity == null) { return; }
        Set<UserGroup> userGroups = new HashSet<>(user.getGroups());
        boolean isCalendarSharedToUser = userCalendarEntity.getShares()
                .stream()
                .filter(share -> share.getPermissionLevel().equals(UserCalendarSharePermissionLevel.ADD_EVENTS))
                .anyMatch(share -> user.equals(share.getUser()) || userGroups.contains(share.getGroup()));
        if (!userCalendarEntity.getOwner().equals(user) && !isCalendarSharedToUser) {
            throw new UnauthorizedCalendarOperationException(
                    messageHelper.getMessage("Uzytkownik_nie_ma_uprawnien_do_kalendarza", user.getUserName(), userCalendarEntity.getName())
            );
        }
    }

    // Ends a recurring series before toDateTime by rewriting its rule with
    // RepeatUntilType.UNTIL_DAY, keeping the repeat count, unit and weekdays. The until value is
    // the day before toDateTime, with the UTC offset attached and formatted as an ISO yyyy-MM-dd
    // string. A toDateTime on the 10th therefore gives an until date on the 9th, with the time
    // dropped. The event end is moved to the same shifted date-time. The change is stored through
    // updateEvent, which checks ownership and sends update notifications.
    @Override
    public void changeRecurrenceEventToUntilDate(Long eventId, User user, LocalDateTime toDateTime) throws InvalidRecurrenceRuleException {
        var oldEventToShorten = calendarMapper.toUserCalendarEvent(getUserCalendarEventEntity(eventId));
        LocalDateTime modifiedToDateTime = toDateTime.minusDays(1);
        DateTimeFormatter dateTimeFormatter = DateTimeFormatter.ISO_LOCAL_DATE;

        RecurrenceDefinition oldEventRecurrenceDefinition = oldEventToShorten.getRecurrenceDefinition();
        RruleDetailsDto rruleDetailsDto = eventRruleHelper.getDtoFromRecurrenceDefinition(oldEventRecurrenceDefinition);

        RruleDetailsDto newRruleDetailsDto = new RruleDetailsDto(rruleDetailsDto.repeatEveryNumber(), rruleDetailsDto.repeatEveryType(), rruleDetailsDto.weekdays(), RepeatUntilType.UNTIL_DAY, modifiedToDateTime.atOffset(ZoneOffset.UTC).format(dateTimeFormatter), 0);

        // The rule is rebuilt from the new DTO with the event's current start and end. The
        // duration minutes are read from the existing recurrence definition while the arguments
        // are evaluated, before setRecurrenceDefinition replaces it.
        oldEventToShorten.setRecurrenceDefinition(eventRruleHelper.getRecurrenceDefinitionFromEventDto(
                newRruleDetailsDto,
                oldEventToShorten.getStartDateTimeUTC(),
                oldEventToShorten.getEndDateTimeUTC(),
                oldEventToShorten.getRecurrenceDefinition().durationMinutes(),
                false
        ));
        oldEventToShorten.setEndDateTimeUTC(modifiedToDateTime);
        updateEvent(eventId, user, oldEventToShorten);
    }

    // The target calendar comes from the payload. A missing calendar, a missing id or a
    // DefaultCalendar instance moves the event to the default calendar (a null entity). Ownership
    // is checked against the stored event, not the payload. originalEvent is mapped before any
    // field changes, so the update notification receives the pre-change version beside the updated
    // one.
    @Override
    public UserCalendarEvent updateEvent(Long eventId, User user, UserCalendarEvent event) throws UserCalendarNotFoundException, EventNotFoundException, UnauthorizedEventOperationException, UnauthorizedCalendarOperationException, EmptyPropertyException, IllegalArgumentException, CalendarResourceNotFoundException, CalendarResourcePermissionException, CalendarResourceGroupNotAllowedException, CalendarResourceInactiveException {
        var eventToUpdate = getUserCalendarEventEntity(eventId);
        boolean isDefaultCalendar = event.getCalendar() == null || event.getCalendar().getId() == null || event.getCalendar() instanceof DefaultCalendar;
        var userCalendar = !isDefaultCalendar ? getUserCalendarEntity(event.getCalendar().getId(), "shares") : null;
        if(!eventToUpdate.getOwner().equals(user)) {
            throw new UnauthorizedEventOperationException(
                    messageHelper.getMessage("Uzytkownik_nie_jest_wlascicielem_wydarzenia", user.getUserName(), eventToUpdate.getName())
            );
        }
        validateCalendarAddEventsPermission(user, userCalendar);
        eventValidator.validateUserCalendarEvent(event);
        var originalEvent = calendarMapper.toUserCalendarEvent(eventToUpdate);
        eventToUpdate.setCalendar(userCalendar);
        eventToUpdate.setName(Jsoup.clean(event.getTitle(), Safelist.basic()));
        eventToUpdate.setDescription(event.getDescription());
        eventToUpdate.setAllDay(event.isAllDay());
        eventToUpdate.setStartDateTimeUTC(event.getStartDateTimeUTC());
        eventToUpdate.setEndDateTimeUTC(event.getEndDateTimeUTC());
        eventToUpdate.setTimeZone(event.getTimeZone());

        // The order of these steps matters. Removed participants are dropped and deleted first.
        // The notify-about-update set is then taken from the remaining, non-DECLINED participants.
        // New participants are added only afterwards, so they get a new-event notice instead of an
        // update, and removed ones get neither.
        var participantChanges = computeEventParticipantChanges(event, eventToUpdate);
        eventToUpdate.getParticipants().removeAll(participantChanges.participantsToRemove);
        participantChanges.participantsToRemove.forEach(eventParticipantDao::delete);
        var participantsToNotifyAboutUpdate = eventToUpdate.getParticipants()
                .stream()
                .filter(participant -> !participant.getStatus().equals(EventInvitationStatus.DECLINED))
                .collect(Collectors.toSet());
        eventToUpdate.getParticipants().addAll(participantChanges.participantsToAdd);

        // Without a recurrence definition in the payload, the stored pattern and duration stay as
        // they were.
        if (event.getRecurrenceDefinition() != null) {
            eventToUpdate.setRecurrencePattern(event.getRecurrenceDefinition().recurrencePattern());
            eventToUpdate.setDurationMinutes(event.getRecurrenceDefinition().durationMinutes());
        }

        // The allowed groups start with those of the target calendar, or all groups the user sees
        // for the default calendar. Groups of resources already booked by this event are then
        // appended when their id matches one of those allowed groups.
        var allowedResourceGroups = new ArrayList<CalendarResourceGroup>();
        allowedResourceGroups.addAll(getAllowedCalendarResourceGroups(user, userCalendar));
        if (eventToUpdate.getResources() != null) {
            var groupsAlreadyUsedInThisEvent = eventToUpdate.getResources()
                    .stream()
                    .map(CalendarResourceEntity::getResourceGroup)
                    .filter(Objects::nonNull)
                    .filter(resourceGroupEntity -> allowedResourceGroups.stream()
                            .anyMatch(allowedResourceGroup -> allowedResourceGroup.getId().equals(resourceGroupEntity.getId())))
                    .map(calendarResourceMapper::toCalendarResourceGroup)
                    .toList();
            allowedResourceGroups.addAll(groupsAlreadyUsedInThisEvent);
        }
        calendarResourceService.validateResourcesUsedInEvent(event, user, allowedResourceGroups, new CalendarResourceCheckEventExclusion(event));

        // The booked resources are replaced as a whole by the distinct ids from the payload. A
        // null list removes every resource.
        var resources = Optional.ofNullable(event.getResourceIds())
                .orElseGet(Collections::emptyList)
                .stream()
                .distinct()
                .map(calendarResourceService::getCalendarResource)
                .map(calendarResource -> calendarResourceMapper.toCalendarResourceEntity(calendarResource, null))
                .toList();
        eventToUpdate.setResources(resources);
        eventDao.update(eventToUpdate);
        // Mapped with the user calendar, or with the user's default calendar when the event now
        // has none.
        Calendar calendar = eventToUpdate.getCalendar() != null
                ? calendarMapper.toUserCalendar(eventToUpdate.getCalendar(), user)
                : defaultCalendarService.getDefaultCalendarForUser(user);
        var updatedEvent = calendarMapper.toUserCalendarEvent(eventToUpdate, calendar);
        participantChanges.participantsToAdd.forEach(participant -> eventNotificationService.notifyParticipantAboutNewEvent(
                calendarMapper.toUserCalendarEventParticipant(participant),
                updatedEvent
        ));
        eventNotificationService.notifyParticipantsAboutUpdatedEvent(
                participantsToNotifyAboutUpdate,
                originalEvent,
                updatedEvent
        );

        return updatedEvent;
    }

    // Edits one occurrence of a series. An exclusion for that occurrence is recorded first. The
    // edited occurrence is then saved as a new standalone event through createEvent, which also
    // validates it and notifies its participants.
    @Override
    public UserCalendarEvent updateSingleRecurrenceEvent(Long calendarId, User user, UserCalendarEvent eventToUpdate, RecurrenceEventExclusion eventExclusion) {
        recurrenceEventExclusionService.createRecurrenceEventExclusion(user, eventExclusion);
        return createEvent(calendarId, user, eventToUpdate);
    }

    // Splits a series. The existing event is cut off the day before toDateTime through
    // changeRecurrenceEventToUntilDate. Then eventToUpdate is saved as a new event through
    // createEvent. eventId and calendarId are independent arguments, so the new event may be
    // placed in a different calendar.
    @Override
    public UserCalendarEvent updateAllFromRecurrenceEvent(Long calendarId, Long eventId, User user, LocalDateTime toDateTime, UserCalendarEvent eventToUpdate) throws InvalidRecurrenceRuleException {
        changeRecurrenceEventToUntilDate(eventId, user, toDateTime);
        return createEvent(calendarId, user, eventToUpdate);
    }

    // Turns a null from eventDao.get into EventNotFoundException. The variant below also forwards
    // fetch names such as "participants".
    private UserCalendarEventEntity getUserCalendarEventEntity(Long eventId) {
        return Optional.ofNullable(eventDao.get(eventId))
                .orElseThrow(() -> new EventNotFoundException(
                        messageHelper.getMessage("Wydarzenie_o_podanym_id_nie_istnieje", eventId)
                ));
    }

    private UserCalendarEventEntity getUserCalendarEventEntity(Long eventId, String ... joins) {
        return Optional.ofNullable(eventDao.get(eventId, joins))
                .orElseThrow(() -> new EventNotFoundException(
                        messageHelper.getMessage("Wydarzenie_o_podanym_id_nie_istnieje", eventId)
                ));
    }

    // Matches participants by user name, not by entity identity. Payload participants become new
    // entities linked to the event with status UNKNOWN, but only those whose user is not yet
    // invited are returned for adding. Invited users missing from the payload are returned for
    // removal. The rest keep their stored entity and answer. Example: current A (ACCEPTED) and B,
    // payload B and C: A is removed, C is added as UNKNOWN, and B keeps its status. A null payload
    // set removes everyone.
    private EventParticipantUpdateInfo computeEventParticipantChanges(UserCalendarEvent event, UserCalendarEventEntity eventEntity) {
        Set<UserCalendarEventParticipantEntity> updatedParticipants = Optional.ofNullable(event.getParticipants())
                .orElse(Collections.emptySet())
                .stream()
                .map(participant -> {
                    var participantEntity = calendarMapper.toUserCalendarEventParticipantEntity(participant);
                    participantEntity.setEvent(eventEntity);
                    participantEntity.setStatus(EventInvitationStatus.UNKNOWN);
                    return participantEntity;
                })
                .collect(Collectors.toSet());
        Set<UserCalendarEventParticipantEntity> currentParticipants = Optional.ofNullable(eventEntity.getParticipants())
                .orElse(new HashSet<>());

        Set<UserCalendarEventParticipantEntity> participantsToRemove = new HashSet<>(currentParticipants);
        Predicate<UserCalendarEventParticipantEntity> participantShouldNotBeDeletedPredicate = existing -> updatedParticipants.stream()
                .anyMatch(newParticipant -> Objects.equals(existing.getUser().getUserName(), newParticipant.getUser().getUserName()));
        participantsToRemove.removeIf(participantShouldNotBeDeletedPredicate);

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

    // Carries the two result sets from computeEventParticipantChanges back to updateEvent.
    private record EventParticipantUpdateInfo(Set<UserCalendarEventParticipantEntity> participantsToAdd, Set<UserCalendarEventParticipantEntity> participantsToRemove) {}

    // Owner only. If the event has participants and at least one has not declined, the event is
    // kept and flagged cancelled, hidden for the owner, and each non-declined participant gets a
    // cancellation notice; CANCELLED is returned. With no participants, or when all declined, the
    // event and its recurrence exclusions are removed and DELETED is returned. Example: DECLINED
    // plus ACCEPTED cancels and notifies only the accepted one, while two DECLINED delete the
    // event.
    @Override
    public DeleteUserEventResult deleteUserEvent(Long id, User user) throws UserCalendarNotFoundException, UnauthorizedEventOperationException {
        var eventEntity = getUserCalendarEventEntity(id, "participants");
        if(!eventEntity.getOwner().equals(user)) {
            throw new UnauthorizedEventOperationException(
                    messageHelper.getMessage("Uzytkownik_nie_jest_wlascicielem_wydarzenia", user.getUserName(), eventEntity.getName())
            );
        }
        var allParticipantsDeclined = eventEntity.getParticipants() != null &&
                eventEntity.getParticipants()
                        .stream()
                        .allMatch(participant -> participant.getStatus().equals(EventInvitationStatus.DECLINED));
        if (!CollectionUtils.isEmpty(eventEntity.getParticipants()) && !allParticipantsDeclined) {
            cancelUserEvent(eventEntity);
            hideUserCalendarEvent(eventEntity.getId(), user);
            eventEntity.getParticipants().stream()
                    .filter(participant -> !participant.getStatus().equals(EventInvitationStatus.DECLINED))
                    .forEach(participant -> eventNotificationService.notifyParticipantAboutEventCancellation(
                            calendarMapper.toUserCalendarEventParticipant(participant),
                            calendarMapper.toUserCalendarEvent(eventEntity)
                    ));
            return DeleteUserEventResult.CANCELLED;
        } else {
            deleteUserEvent(eventEntity);
            return DeleteUserEventResult.DELETED;
        }
    }

    // Recurrence exclusions for the event are deleted before the event row itself.
    private void deleteUserEvent(UserCalendarEventEntity eventEntity) {
        recurrenceEventExclusionService.deleteAllRecurrenceEventExclusionsForEvent(eventEntity.getId());
        eventDao.delete(eventEntity);
    }

    // Sets the cancelled flag and keeps the row. getInvitationsByStatusForUser filters cancelled
    // events out of invitation lists.
    private void cancelUserEvent(UserCalendarEventEntity eventEntity) {
        eventEntity.setCancelled(true);
        eventDao.update(eventEntity);
    }

    // Owner only. The link id is generated once as a random UUID string and stored. Later calls
    // return the stored value until deleteShareLink clears it.
    @Override
    public String generateShareLink(Long calendarId, User user) throws UserCalendarNotFoundException, UnauthorizedCalendarOperationException {
        var userCalendarEntity = getUserCalendarEntity(calendarId);
        if(!userCalendarEntity.getOwner().equals(user)) {
            throw new UnauthorizedCalendarOperationException(
                    messageHelper.getMessage("Uzytkownik_nie_jest_wlascicielem_kalendarza", user.getUserName(), userCalendarEntity.getName())
            );
        }
        if(userCalendarEntity.getShareLinkId() != null) {
            return userCalendarEntity.getShareLinkId();
        }
        var shareLinkId = UUID.randomUUID().toString();
        userCalendarEntity.setShareLinkId(shareLinkId);
        dao.update(userCalendarEntity);
        return shareLinkId;
    }

    // Serves a calendar by share-link id without a calling user. The calendar is found by its
    // stored link id, and its events are read on behalf of the calendar's owner, so the access
    // check in getEventsForCalendarByInterval passes. Both interval bounds are null. A null id
    // gives IllegalArgumentException, and an unmatched one gives UserCalendarNotFoundException.
    @Override
    public net.fortuna.ical4j.model.Calendar buildIcalCalendar(String shareLinkId) throws UserCalendarNotFoundException, IllegalArgumentException {
        if(shareLinkId == null) {
            throw new IllegalArgumentException(
                    messageHelper.getMessage("Nie_podano_wymaganych_parametrow")
            );
        }
        var userCalendar = dao.findOneByShareLinkId(shareLinkId)
                .map(calendarMapper::toUserCalendar)
                .orElseThrow(() -> new UserCalendarNotFoundException(
                        messageHelper.getMessage("Nie_znaleziono_kalendarza_pod_wskazanym_linkiem", shareLinkId)
                ));
        var events = getEventsForCalendarByInterval(userCalendar.getId(), userCalendar.getOwner(), null, null);
        return icalCalendarBuilder.buildIcalCalendar(events);
    }

    // Owner only. Once the stored id is cleared, the next generateShareLink creates a new UUID
    // instead of returning the old one.
    @Override
    public void deleteShareLink(Long calendarId, User user) {
        var userCalendarEntity = getUserCalendarEntity(calendarId);
        if(!userCalendarEntity.getOwner().equals(user)) {
            throw new UnauthorizedCalendarOperationException(
                    messageHelper.getMessage("Uzytkownik_nie_jest_wlascicielem_kalendarza", user.getUserName(), userCalendarEntity.getName())
            );
        }
        userCalendarEntity.setShareLinkId(null);
        dao.update(userCalendarEntity);
    }

    // Accept and decline both use updateUserCalendarEventParticipantStatus and differ only in the
    // status they set.
    @Override
    public UserCalendarEventParticipant acceptUserCalendarEventInvitation(UserCalendarEventParticipant userCalendarEventParticipant, User user) throws UserCalendarEventParticipantNotFoundException, UnauthorizedEventOperationException {
        return updateUserCalendarEventParticipantStatus(userCalendarEventParticipant, user, EventInvitationStatus.ACCEPTED);
    }

    @Override
    public UserCalendarEventParticipant declineUserCalendarEventInvitation(UserCalendarEventParticipant userCalendarEventParticipant, User user) throws UserCalendarEventParticipantNotFoundException, UnauthorizedEventOperationException {
        return updateUserCalendarEventParticipantStatus(userCalendarEventParticipant, user, EventInvitationStatus.DECLINED);
    }

    // The participant is loaded with its event fetched, because the owner notification maps
    // participant.getEvent(). Only the invited user may answer. The status is overwritten, so an
    // answer can switch between ACCEPTED and DECLINED. The owner is notified on every answer,
    // including a repeated one.
    private UserCalendarEventParticipant updateUserCalendarEventParticipantStatus(UserCalendarEventParticipant userCalendarEventParticipant, User user, EventInvitationStatus status) {
        var participant = getUserCalendarEventParticipantEntity(userCalendarEventParticipant.getId(), "event");
        if(!participant.getUser().equals(user)) {
            throw new UnauthorizedEventOperationException(
                    messageHelper.getMessage("Zaproszenie_nie_dotyczy_podanego_uzytkownika", user.getUserName())
            );
        }
        participant.setStatus(status);
        eventParticipantDao.update(participant);
        eventNotificationService.notifyEventOwnerAboutParticipantResponse(
                calendarMapper.toUserCalendarEventParticipant(participant),
                calendarMapper.toUserCalendarEvent(participant.getEvent())
        );
        return calendarMapper.toUserCalendarEventParticipant(participant);
    }

    private UserCalendarEventParticipantEntity getUserCalendarEventParticipantEntity(Long id, String ... joins) {
        return Optional.ofNullable(eventParticipantDao.get(id, joins))
                .orElseThrow(() -> new UserCalendarEventParticipantNotFoundException(
                        messageHelper.getMessage("Zaproszenie_o_podanym_id_nie_istnieje", id)
                ));
    }

    // A null status is passed to the dao as given. Invitations to cancelled events are filtered
    // out after mapping.
    @Override
    public List<UserCalendarEventInvitation> getInvitationsByStatusForUser(User user, @Nullable EventInvitationStatus status) {
        return eventParticipantDao.findInvitationsByStatusForUser(user, status)
                .stream()
                .map(calendarMapper::toUserCalendarEventInvitation)
                .filter(invitation -> !invitation.getEvent().isCancelled())
                .toList();
    }

    // Lists the events that book a resource in a period. The user's calendars from getCalendars
    // decide which events are shown in full. The period's UTC local date-times are queried as they
    // are, then given to the recurrence helper with a UTC offset attached.
    @Override
    public List<UserCalendarEvent> getEventsForResourceByPeriod(Long resourceId, User user, Period period) {
        Set<Long> allowedCalendarIds = getCalendars(user)
                .stream()
                .map(Calendar::getId)
                .collect(Collectors.toSet());
        var userCalendarEvents = eventDao.findByResourceIdAndInterval(resourceId, period.startDateTimeUtc(), period.endDateTimeUtc())
                .stream()
                .map(calendarMapper::toUserCalendarEvent)
                .toList();
        userCalendarEvents = eventRruleHelper.handleRecurrenceEvents(userCalendarEvents, period.startDateTimeUtc().atOffset(ZoneOffset.UTC), period.endDateTimeUtc().atOffset(ZoneOffset.UTC));

        // Events from calendars the user cannot see are exposed only as anonymous occupied slots
        return userCalendarEvents
                .stream()
                .map(event -> {
                    // An event is kept whole when the user owns its calendar or the calendar id is
                    // in allowedCalendarIds. Otherwise a copy is returned holding only the id,
                    // times, all-day flag, owner, the queried resource id, a translated generic
                    // title and OCCUPIED display; description, participants and recurrence are
                    // left out. Example: a user with calendars 4 and 9 sees an event in another
                    // owner's calendar 12 only as an occupied slot.
                    var isOwner = event.getCalendar().getOwner().equals(user);
                    var isShared = allowedCalendarIds.contains(event.getCalendar().getId());
                    return isOwner || isShared ? event : UserCalendarEvent.builder()
                            .id(event.getId())
                            .title(messageHelper.getMessage("Wydarzenie"))
                            .startDateTimeUTC(event.getStartDateTimeUTC())
                            .endDateTimeUTC(event.getEndDateTimeUTC())
                            .allDay(event.isAllDay())
                            .resourceIds(List.of(resourceId))
                            .owner(event.getOwner())
                            .eventDisplay(EventDisplay.OCCUPIED)
                            .build();
                })
                .toList();
    }

    @Override
    public List<UserCalendarTranslation> getUserCalendarTranslationsForLocale(Locale locale, String ... joins) {
        return userCalendarTranslationDao.findByLocale(locale, joins);
    }

    // Loads the translation or throws ServiceException, then stores the new value.
    @Override
    public void updateUserCalendarTranslation(Long id, String newValue) {
        var userCalendarTranslation = getUserCalendarTranslationEntity(id);
        userCalendarTranslation.setValue(newValue);
        userCalendarTranslationDao.update(userCalendarTranslation);
    }

    @Override
    public void deleteUserCalendarTranslation(Long id) {
        var userCalendarTranslation = getUserCalendarTranslationEntity(id);
        userCalendarTranslationDao.delete(userCalendarTranslation);
    }

    // A translated entity already set on the payload takes precedence. Only when it is missing is
    // the calendar loaded by userCalendarId, which throws UserCalendarNotFoundException for an
    // unknown id. The id returned by the dao save is passed back.
    @Override
    public Long addUserCalendarTranslation(Long userCalendarId, UserCalendarTranslation userCalendarTranslation) {
        if (userCalendarTranslation.getTranslatedEntity() == null) {
            userCalendarTranslation.setTranslatedEntity(getUserCalendarEntity(userCalendarId));
        }
        validateUserCalendarTranslation(userCalendarTranslation);
        return userCalendarTranslationDao.save(userCalendarTranslation);
    }

    // Requires both the translated entity and the field type, then rejects a translation the dao
    // reports as already existing. Both failures throw ServiceException.
    private void validateUserCalendarTranslation(UserCalendarTranslation userCalendarTranslation) {
        if (userCalendarTranslation.getTranslatedEntity() == null
                || userCalendarTranslation.getTranslatedFieldType() == null) {
            throw new ServiceException(messageHelper.getMessage("Jedno_z_wymaganych_pol_jest_puste"));
        }
        if (userCalendarTranslationDao.translationExists(userCalendarTranslation)) {
            throw new ServiceException(messageHelper.getMessage("Tlumaczenie_dla_kalendarza_uzytkownika_juz_istnieje", userCalendarTranslation.getTranslatedEntity().getId()));
        }
    }

    // The translations for the locale are loaded and then deleted one at a time through the dao.
    @Override
    public void deleteUserCalendarTranslationsForLocale(Locale locale) {
        userCalendarTranslationDao.findByLocale(locale).forEach(userCalendarTranslationDao::delete);
    }

    // Uses the locale bound to the current thread by Spring's LocaleContextHolder.
    @Override
    public String getCalendarTranslation(Long entityId, TranslatedFieldType fieldType) {
        return getCalendarTranslation(entityId, fieldType, LocaleContextHolder.getLocale());
    }

    // Reads through configElementTranslationsCache, keyed by locale, USER_CALENDAR, calendar id
    // and field type. It passes a supplier that loads the value from userCalendarTranslationDao.
    @Override
    public String getCalendarTranslation(Long entityId, TranslatedFieldType fieldType, Locale locale) {
        return configElementTranslationsCache.getTranslation(
                locale,
                TranslatedConfigElementType.USER_CALENDAR,
                entityId,
                fieldType,
                () -> userCalendarTranslationDao.getUserCalendarTranslation(entityId, fieldType, locale)
        );
    }

    private UserCalendarTranslation getUserCalendarTranslationEntity(Long id) {
        return Optional.ofNullable((userCalendarTranslationDao).get(id))
                .orElseThrow(() -> new ServiceException(messageHelper.getMessage("Tlumaczenie_kalendarza_uzytkownika_nie_istnieje", id)));
    }

    // Limits the resource tree to the resource groups configured on the calendar. The user name
    // and the list of inactive resources that may still be shown are passed on to
    // calendarResourceService unchanged.
    @Override
    public List<CalendarResourceTreeNode> getResourceTreeForCalendar(Long calendarId, String username, @Nullable List<Long> allowedInactiveResources) {
        var userCalendar = getUserCalendarEntity(calendarId);
        var allowedGroupIds = userCalendar.getResourceGroups().stream().map(CalendarResourceGroupEntity::getId).toList();
        return calendarResourceService.getCalendarResourceTreeForUser(username, allowedGroupIds, allowedInactiveResources);
    }

    // calendarId may be null and is passed to the dao unchanged.
    @Override
    public long countCalendarEventsOwnedByUser(@Nullable Long calendarId, User user) {
        return eventDao.countByCalendarIdAndOwner(calendarId, user);
    }

    // Owner only. Sets the hidden flag and keeps the event. deleteUserEvent calls this right after
    // cancelling an event.
    @Override
    public void hideUserCalendarEvent(long eventId, User user) throws EventNotFoundException, UnauthorizedEventOperationException {
        var eventEntity = getUserCalendarEventEntity(eventId);
        if (!eventEntity.getOwner().equals(user)) {
            throw new UnauthorizedEventOperationException(
                    messageHelper.getMessage("Uzytkownik_nie_jest_wlascicielem_wydarzenia", user.getUserName(), eventEntity.getName())
            );
        }
        eventEntity.setHidden(true);
        eventDao.update(eventEntity);
    }

    // Administrators only. Offset bounds are moved to the same instant in UTC and the offset is
    // dropped, so 10:00+02:00 becomes 08:00, matching the UTC local date-times the dao queries
    // with. A null bound stays null.
    @Override
    public long countEventsUsedByResourceInPeriod(long resourceId, User user, @Nullable OffsetDateTime fromDateTime, @Nullable OffsetDateTime toDateTime) throws UnauthorizedEventOperationException {
        if (!Authorization.checkIsUserAdmin(user.getUserName())) {
            throw new UnauthorizedEventOperationException(messageHelper.getMessage("Wymagane_uprawnienia_administratora"));
        }
        var fromDateTimeUtc = fromDateTime != null ? fromDateTime.atZoneSameInstant(ZoneOffset.UTC).toLocalDateTime() : null;
        var toDateTimeUtc = toDateTime != null ? toDateTime.atZoneSameInstant(ZoneOffset.UTC).toLocalDateTime() : null;
        return eventDao.countByResourceIdAndInterval(resourceId, fromDateTimeUtc, toDateTimeUtc);
    }

    // Administrators only. The resource is loaded first, so an unknown id fails before any event
    // changes. Events are grouped by owner before being cancelled. Each event is then flagged
    // cancelled and its non-declined participants get a notice. Finally each owner gets one notice
    // listing their affected events and the resource. Example: three events, two owned by X and
    // one by Y, give three cancellations but two owner notices.
    @Override
    public void cancelUserEventsUsingResourceInPeriod(long resourceId, User user, @Nullable OffsetDateTime fromDateTime, @Nullable OffsetDateTime toDateTime) throws UnauthorizedEventOperationException, CalendarResourceNotFoundException {
        if (!Authorization.checkIsUserAdmin(user.getUserName())) {
            throw new UnauthorizedEventOperationException(messageHelper.getMessage("Wymagane_uprawnienia_administratora"));
        }
        var calendarResource = calendarResourceService.getCalendarResource(resourceId);
        var fromDateTimeUtc = fromDateTime != null ? fromDateTime.atZoneSameInstant(ZoneOffset.UTC).toLocalDateTime() : null;
        var toDateTimeUtc = toDateTime != null ? toDateTime.atZoneSameInstant(ZoneOffset.UTC).toLocalDateTime() : null;
        var events = eventDao.findByResourceIdAndInterval(resourceId, fromDateTimeUtc, toDateTimeUtc);
        var eventsByOwner = events.stream().collect(Collectors.groupingBy(UserCalendarEventEntity::getOwner));
        events.forEach(this::cancelUserEvent);
        events.forEach(event -> event.getParticipants().stream()
                        .filter(participant -> !participant.getStatus().equals(EventInvitationStatus.DECLINED))
                        .forEach(participant -> eventNotificationService.notifyParticipantAboutEventCancellation(
                                calendarMapper.toUserCalendarEventParticipant(participant),
                                calendarMapper.toUserCalendarEvent(event)
                        )));
        eventsByOwner.forEach((owner, eventsList) -> {
            var userCalendarEvents = eventsList.stream().map(calendarMapper::toUserCalendarEvent).toList();
            eventNotificationService.notifyEventOwnerAboutEventCancellationDueToResourceDeactivation(owner, userCalendarEvents, calendarResource);
        });
    }

    // Gives invitees a cancelled record of one deleted occurrence of a series, and does nothing
    // unless some invitation to the event is ACCEPTED or UNKNOWN. The series event is mapped, and
    // the copy gets no id, the cancelled flag, no recurrence, and the occurrence's start and end
    // parsed by calendarDateConverter with the allDay flag. Participant ids are cleared too, so
    // createEvent stores the copy and its participants as new rows and notifies them.
    @Override
    public void createCancelledEventForDeletedSingleRecurrenceEvent(Long calendarId, Long eventId, User user, String startDateTime, String endDateTime, boolean allDay) {
        var invitations = eventParticipantDao.findInvitationsByStatusesForEvent(eventId, List.of(EventInvitationStatus.ACCEPTED, EventInvitationStatus.UNKNOWN));
        if(invitations.isEmpty()) {
            return;
        }
        var eventEntity = getUserCalendarEventEntity(eventId);
        var userCalendarEvent = calendarMapper.toUserCalendarEvent(eventEntity);
        userCalendarEvent.setId(null);
        userCalendarEvent.setCancelled(true);
        userCalendarEvent.setStartDateTimeUTC(calendarDateConverter.toLocalDateTime(startDateTime, allDay));
        userCalendarEvent.setEndDateTimeUTC(calendarDateConverter.toLocalDateTime(endDateTime, allDay));
        userCalendarEvent.setAllDay(allDay);
        userCalendarEvent.setRecurrenceDefinition(null);
        userCalendarEvent.getParticipants().forEach(userCalendarEventParticipant -> userCalendarEventParticipant.setId(null));
        createEvent(calendarId, user, userCalendarEvent);
    }

    // Owner only. The event is mapped without a calendar argument and returned after the owner
    // comparison.
    @Override
    public UserCalendarEvent getUserCalendarEvent(long eventId, User user) throws EventNotFoundException, UnauthorizedEventOperationException {
        var userCalendarEvent = calendarMapper.toUserCalendarEvent(getUserCalendarEventEntity(eventId));
        if (!userCalendarEvent.getOwner().equals(user)) {
            throw new UnauthorizedEventOperationException(
                    messageHelper.getMessage("Uzytkownik_nie_jest_wlascicielem_wydarzenia", user.getUserName(), userCalendarEvent.getTitle())
            );
        }
        return userCalendarEvent;
    }

    // Paired with a calendar id in the CalendarId keys used for calendar sets in deleteCalendar
    // and hasAccessToCalendar.
    @Override
    public CalendarType calendarType() {
        return CalendarType.USER;
    }

    // Read access is granted in three steps. First the owner. Then any share, at any permission
    // level, to the user or one of their groups. Last, membership of the calendar in one of the
    // user's calendar sets, which needs a calendarSetService call. Unlike
    // validateCalendarAddEventsPermission, this check ignores the share level.
    private boolean hasAccessToCalendar(UserCalendarEntity calendar, User user) {
        if(calendar.getOwner().equals(user)) {
            return true;
        }

        var isCalendarSharedToUser = calendar.getShares().stream().anyMatch(share -> user.equals(share.getUser()) || user.getGroups().contains(share.getGroup()));
        if (isCalendarSharedToUser) {
            return true;
        }

        return calendarSetService.hasCalendarSetWithCalendar(new CalendarId(calendar.getId(), calendarType()), user);
    }
}
