/*
 * Manages process calendars: each calendar ties a workflow process definition and its date
 * variables to calendar events for an owner and the users or groups it is shared with. Calendar
 * create, update and delete go through field validation, process-right checks and a criteria diff,
 * and share links and per-locale translations are handled alongside. Reading events builds an
 * advanced process search from the calendar's settings, its criteria and an optional filter, keeps
 * the newest activity row for each process, and turns that row's date variables into one or more
 * events. Creating an event starts a new process with the dates written into its variables.
 * Changing an event either rewrites the activity and process context or accepts the activity with
 * a named action.
 */
package com.valdador.pwfl.calendar;

import com.talrarex.util.AdvanceSearchResult;
import com.talrarex.util.AdvanceSearchResult.AdvanceVariable;
import com.talrarex.util.XpdlPackageManager;
import com.valdador.pwfl.administration.processField.ProcessField;
import com.valdador.pwfl.administration.processField.ProcessFieldService;
import com.valdador.pwfl.administration.processHeaderField.ProcessHeaderField;
import com.valdador.pwfl.administration.processHeaderField.ProcessHeaderFieldService;
import com.valdador.pwfl.administration.processHeaderField.ProcessHeaderFieldType;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.calendar.event.CreateProcessCalendarEvent;
import com.valdador.pwfl.calendar.event.EventValidator;
import com.valdador.pwfl.calendar.event.ModifyProcessCalendarEvent;
import com.valdador.pwfl.calendar.event.ProcessCalendarEvent;
import com.valdador.pwfl.calendar.exception.CalendarProcessNotFoundException;
import com.valdador.pwfl.calendar.exception.EmptyPropertyCalendarException;
import com.valdador.pwfl.calendar.exception.IllegalArgumentCalendarException;
import com.valdador.pwfl.calendar.exception.InvalidProcessDateVariableException;
import com.valdador.pwfl.calendar.exception.ProcessCalendarNotFoundException;
import com.valdador.pwfl.calendar.exception.ProcessEventsFetchException;
import com.valdador.pwfl.calendar.exception.ProcessEventsMappingException;
import com.valdador.pwfl.calendar.exception.ResolvingProcessVariableTypeException;
import com.valdador.pwfl.calendar.exception.UnauthorizedCalendarOperationException;
import com.valdador.pwfl.calendar.exception.UnauthorizedEventOperationException;
import com.valdador.pwfl.calendar.exception.UnauthorizedProcessException;
import com.valdador.pwfl.calendar.support.CalendarDateConverter;
import com.valdador.pwfl.calendar.support.CalendarHelper;
import com.valdador.pwfl.calendar.support.CalendarMapper;
import com.valdador.pwfl.calendar.support.CalendarPackageHelper;
import com.valdador.pwfl.calendar.support.EventDurationResolver;
import com.valdador.pwfl.calendar.support.IcalCalendarBuilder;
import com.valdador.pwfl.calendar.support.ProcessDateVariableValidator;
import com.valdador.pwfl.i18n.MessageHelperBean;
import com.valdador.pwfl.search.AdvanceProcessSearchService;
import com.valdador.pwfl.search.SortDirection;
import com.valdador.pwfl.security.rights.ProcessRightService;
import com.valdador.pwfl.transaction.support.TransactionWrapper;
import com.valdador.pwfl.translation.ConfigElementTranslationsCache;
import com.valdador.pwfl.translation.TranslatedConfigElementType;
import com.valdador.pwfl.translation.configElements.TranslatedFieldType;
import com.valdador.pwfl.util.EditableServiceImpl;
import com.valdador.pwfl.util.exception.ServiceException;
import com.valdador.pwfl.web.search.model.SearchFormModelDto;
import com.valdador.pwfl.web.search.model.VariableSearchModelDto;
import com.valdador.pwfl.workflow.activity.Activity;
import com.valdador.pwfl.workflow.activity.ActivityFinder;
import com.valdador.pwfl.workflow.activity.ActivityService;
import com.valdador.pwfl.workflow.activity.ActivityState;
import com.valdador.pwfl.workflow.activity.util.AcceptationDefinition;
import com.valdador.pwfl.workflow.form.validator.error.ValidationException;
import com.valdador.pwfl.workflow.process.ProcessService;
import com.valdador.pwfl.workflow.process.util.CreateProcessResult;
import com.valdador.pwfl.workflow.process.util.ProcessBuilderDefinition;
import com.valdador.pwfl.workflow.variable.Variable;
import com.valdador.pwfl.workflow.variable.VariableFactory;

import java.beans.ConstructorProperties;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import javax.annotation.Nullable;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.enhydra.shark.api.SharkTransaction;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional
public class ProcessCalendarServiceImpl extends EditableServiceImpl<ProcessCalendarEntity, Long, ProcessCalendarEntityDao> implements ProcessCalendarService {

    /**
     * Used only when the advanced process search fails while events are being fetched.
     */
    private static final Logger log = LoggerFactory.getLogger(ProcessCalendarServiceImpl.class);

    /**
     * Converts between ProcessCalendarEntity and the ProcessCalendar domain object, and between
     * criteria DTOs and criteria entities, in both directions used below.
     */
    private final CalendarMapper calendarMapper;

    /**
     * Turns the event list from an interval query into an ical4j Calendar for the public
     * share-link feed.
     */
    private final IcalCalendarBuilder icalCalendarBuilder;
    private final MessageHelperBean messageHelper;
    private final AdvanceProcessSearchService advanceProcessSearchService;
    /**
     * Builds the base search form for a calendar, parses date strings from search rows and fills
     * the event name and description templates.
     */
    private final CalendarHelper calendarHelper;
    private final ProcessRightService processRightService;
    /**
     * Checks whether a variable id names a date variable of a process definition, and whether it
     * is a table (array) variable; its VALID_HEADER_IDS set is also used to tell header fields
     * from process variables.
     */
    private final ProcessDateVariableValidator processDateVariableValidator;
    private final ProcessCalendarTranslationDao processCalendarTranslationDao;
    /**
     * Caches translated calendar fields per locale. The entries for a calendar are invalidated
     * after each update or delete so stale names are not served.
     */
    private final ConfigElementTranslationsCache configElementTranslationsCache;
    /**
     * Used only to delete criteria rows that an update drops from the calendar.
     */
    private final ProcessCalendarCriteriaEntityDao processCalendarCriteriaEntityDao;
    private final ProcessFieldService processFieldService;
    private final ProcessHeaderFieldService processHeaderFieldService;
    private final CalendarVariableTranslationService calendarVariableTranslationService;
    private final ActivityService activityService;
    private final ProcessService processService;
    private final VariableFactory variableFactory;
    private final EventValidator eventValidator;
    private final CalendarDateConverter calendarDateConverter;
    private final EventDurationResolver eventDurationResolver;
    private final CalendarPackageHelper calendarPackageHelper;
    /**
     * Runs process creation inside a Shark workflow transaction when an event is created.
     */
    private final TransactionWrapper transactionWrapper;
    /**
     * Finds activities of a new process that are assigned to a user, so event creation can return
     * the first one.
     */
    private final ActivityFinder activityFinder;

    /**
     * Spring injects the calendar DAO here into the `dao` field inherited from
     * EditableServiceImpl; every `dao` call in this class depends on this setter having run.
     */
    @Autowired
    @Override
    public void setDao(ProcessCalendarEntityDao dao) {
        this.dao = dao;
    }

    /**
     * Maps each entity returned by findByUser to a domain calendar; an empty DAO result gives an
     * empty list.
     */
    @Override
    public List<ProcessCalendar> getProcessCalendarsForUser(User user) {
        return dao.findByUser(user).stream().map(calendarMapper::toProcessCalendar).toList();
    }

    /**
     * Turns a null from dao.get into ProcessCalendarNotFoundException, with the id passed into the
     * message, so callers never see a null entity.
     */
    private ProcessCalendarEntity getProcessCalendarEntity(Long id) {
        return Optional.ofNullable(dao.get(id)).orElseThrow((() -> new ProcessCalendarNotFoundException(messageHelper.getMessage("Kalendarz_o_podanym_id_nie_istnieje", id))));
    }

    /**
     * Same lookup, but the join names are passed to the DAO so collections such as "shares" and
     * "criteria" are loaded with the entity before they are iterated below.
     */
    private ProcessCalendarEntity getProcessCalendarEntity(Long id, String... joins) {
        return Optional.ofNullable(dao.get(id, joins)).orElseThrow((() -> new ProcessCalendarNotFoundException(messageHelper.getMessage("Kalendarz_o_podanym_id_nie_istnieje", id))));
    }

    /**
     * Only the owner passes this check; a user the calendar is shared with gets
     * UnauthorizedCalendarOperationException here, unlike in the event methods. Owner comparison
     * relies on User.equals.
     */
    @Override
    public ProcessCalendar getProcessCalendarForUser(Long id, User user) throws ProcessCalendarNotFoundException, UnauthorizedCalendarOperationException {
        ProcessCalendarEntity processCalendarEntity = getProcessCalendarEntity(id);
        if (!processCalendarEntity.getOwner().equals(user)) {
            throw new UnauthorizedCalendarOperationException(messageHelper.getMessage("Uzytkownik_nie_jest_wlascicielem_kalendarza", user.getUserName(), processCalendarEntity.getName()));
        }
        return calendarMapper.toProcessCalendar(processCalendarEntity);
    }

    /**
     * Cheap field checks and the name-uniqueness query run first, then process rights and variable
     * types, and only then is the entity built and saved. A failure at any step throws before
     * anything is stored.
     */
    @Override
    public ProcessCalendar createProcessCalendar(ProcessCalendar processCalendar) throws EmptyPropertyCalendarException, IllegalArgumentCalendarException,
            InvalidProcessDateVariableException {
        validateCalendar(processCalendar);
        validateProcess(processCalendar);
        var entity = calendarMapper.toProcessCalendarEntity(processCalendar);
        // Criteria are attached to the new entity before save, each with its back-reference set to
        // this entity.
        entity.setCriteria(prepareCriteria(processCalendar, entity));
        dao.save(entity);
        return calendarMapper.toProcessCalendar(entity);
    }

    /**
     * With no criteria in the request an empty immutable set is returned. Otherwise each criterion
     * is mapped to an entity and pointed at the calendar; criteria equal under the entity's equals
     * collapse into one element because of the set collector.
     */
    private Set<ProcessCalendarCriteriaEntity> prepareCriteria(ProcessCalendar processCalendar, ProcessCalendarEntity entity) {
        Set<ProcessCalendarCriteriaEntity> criteria = Set.of();
        if (processCalendar.getCriteria() != null) {
            criteria = processCalendar.getCriteria().stream()
                    .map(calendarMapper::toProcessCalendarCriteriaEntity)
                    .collect(Collectors.toSet());
            criteria.forEach(c -> c.setCalendar(entity));
        }
        return criteria;
    }

    /**
     * Ownership is checked against the owner carried in the incoming calendar, not a separate user
     * argument, so callers must put the acting user there. A missing id surfaces as
     * ProcessCalendarNotFoundException before any validation runs.
     */
    @Override
    public ProcessCalendar updateProcessCalendar(long id, ProcessCalendar processCalendar) throws ProcessCalendarNotFoundException, UnauthorizedCalendarOperationException,
            EmptyPropertyCalendarException, IllegalArgumentException, InvalidProcessDateVariableException {

        ProcessCalendarEntity processCalendarEntity = getProcessCalendarEntity(id);
        if (!processCalendarEntity.getOwner().equals(processCalendar.getOwner())) {
            throw new UnauthorizedCalendarOperationException(messageHelper.getMessage("Uzytkownik_nie_jest_wlascicielem_kalendarza", processCalendar.getOwner().getUserName(),
                    processCalendarEntity.getName()));
        }
        // The stored entity is passed so the name-uniqueness query is skipped when the name is
        // unchanged. For example, saving "Holidays" as "Holidays" again does not collide with
        // itself.
        validateCalendar(processCalendar, processCalendarEntity);
        validateProcess(processCalendar);
        // The name is stored trimmed; the uniqueness check above ran on the untrimmed value.
        processCalendarEntity.setName(processCalendar.getName().trim());
        processCalendarEntity.setProcessDefId(processCalendar.getProcessDefId());
        processCalendarEntity.setVariableIdStartDateTime(processCalendar.getVariableIdStartDateTime());
        processCalendarEntity.setVariableIdEndDateTime(processCalendar.getVariableIdEndDateTime());
        processCalendarEntity.setDurationMinutes(processCalendar.getDurationMinutes());
        processCalendarEntity.setAllDay(processCalendar.isAllDay());
        processCalendarEntity.setNameTemplate(processCalendar.getNameTemplate());
        processCalendarEntity.setNameTemplateMonth(processCalendar.getNameTemplateMonth());
        processCalendarEntity.setNameTemplateWeek(processCalendar.getNameTemplateWeek());
        processCalendarEntity.setNameTemplateDay(processCalendar.getNameTemplateDay());
        processCalendarEntity.setDescriptionTemplate(processCalendar.getDescriptionTemplate());
        processCalendarEntity.setColor(processCalendar.getColor());
        // getProcessCreateRestriction must be non-null in an update request, since its three flags
        // are read directly.
        processCalendarEntity.setAllowWorkdays(processCalendar.getProcessCreateRestriction().allowWorkdays());
        processCalendarEntity.setAllowSaturdays(processCalendar.getProcessCreateRestriction().allowSaturdays());
        processCalendarEntity.setAllowHolidays(processCalendar.getProcessCreateRestriction().allowHolidays());
        processCalendarEntity.setProcessCreateType(processCalendar.getProcessCreateType());

        // Criteria are diffed rather than replaced: dropped entries leave the entity's collection
        // first and are then deleted as rows, and only the genuinely new ones are added.
        var criteriaChanges = computeCriteriaChanges(processCalendar, processCalendarEntity);
        processCalendarEntity.getCriteria().removeAll(criteriaChanges.criteriaToRemove);
        criteriaChanges.criteriaToRemove.forEach(processCalendarCriteriaEntityDao::delete);
        processCalendarEntity.getCriteria().addAll(criteriaChanges.criteriaToAdd());

        // Translations for this calendar are dropped from the cache after the update so the next
        // lookup reloads them.
        dao.update(processCalendarEntity);
        configElementTranslationsCache.invalidateTranslations(TranslatedConfigElementType.PROCESS_CALENDAR, processCalendarEntity.getId());
        return calendarMapper.toProcessCalendar(processCalendarEntity);
    }

    /**
     * With no stored entity the name check compares against null, so the uniqueness query always
     * runs on create.
     */
    private void validateCalendar(ProcessCalendar processCalendar) {
        validateCalendar(processCalendar, null);
    }

    /**
     * Checks run in a fixed order and the first failure wins: name, name uniqueness for the owner,
     * owner, process definition id, start variable, then the end-variable-or-duration rule and the
     * process create type. Exceptions carry the submitted calendar for the caller.
     */
    private void validateCalendar(ProcessCalendar processCalendar, @Nullable ProcessCalendarEntity modifiedProcessCalendar) {
        if (StringUtils.isBlank(processCalendar.getName())) {
            throw new EmptyPropertyCalendarException("name", messageHelper.getMessage("Nie_zdefiniowano_wymaganego_pola", messageHelper.getMessage("Nazwa")), processCalendar);
        }
        // The stored name on update, or null on create. Because equals(null) is false, a create
        // always runs the existence query.
        String name = Optional.ofNullable(modifiedProcessCalendar).map(ProcessCalendarEntity::getName).orElse(null);
        if (!processCalendar.getName().equals(name) && dao.existsCalendarWithSameNameAndOwner(processCalendar.getName(), processCalendar.getOwner())) {
            throw new IllegalArgumentCalendarException(
                    messageHelper.getMessage("Kalendarz_o_podanej_nazwie_juz_istnieje", processCalendar.getName()), processCalendar);
        }
        if (processCalendar.getOwner() == null) {
            throw new IllegalArgumentCalendarException(
                    messageHelper.getMessage("Wlasciciel_kalendarza_musi_byc_zdefiniowany"), processCalendar);
        }
        if (StringUtils.isBlank(processCalendar.getProcessDefId())) {
            throw new EmptyPropertyCalendarException("processDefId",
                    messageHelper.getMessage("Nie_zdefiniowano_wymaganego_pola", messageHelper.getMessage("Id_definicji_procesu")), processCalendar);
        }
        if (StringUtils.isBlank(processCalendar.getVariableIdStartDateTime())) {
            throw new EmptyPropertyCalendarException("variableIdStartDateTime",
                    messageHelper.getMessage("Nie_zdefiniowano_wymaganego_pola", messageHelper.getMessage("Zmienna_daty_rozpoczecia")), processCalendar);
        }
        // Zero minutes counts as no duration, the same as null.
        boolean isDurationEmpty = processCalendar.getDurationMinutes() == null || processCalendar.getDurationMinutes().equals(0L);
        boolean isVariableEndDateEmpty = StringUtils.isBlank(processCalendar.getVariableIdEndDateTime());
        // Exactly one of end variable or duration must be set. Neither set (end blank, duration
        // null) fails here; both set (end "endDate", duration 30) fails on the next check.
        if (isVariableEndDateEmpty && isDurationEmpty) {
            throw new IllegalArgumentCalendarException(
                    messageHelper.getMessage("Zmienna_daty_zakonczenia_lub_czas_trwania_musi_byc_zdefiniowana"), processCalendar);
        }
        if(!isDurationEmpty && !isVariableEndDateEmpty) {
            throw new IllegalArgumentCalendarException(
                    messageHelper.getMessage("Nie_mozna_zdefiniowac_jednoczesnie_daty_zakonczenia_i_czasu_trwania"), processCalendar);
        }
        // Zero is already treated as empty above, so this catches only negative durations such as
        // -15.
        if (!isDurationEmpty && processCalendar.getDurationMinutes() < 0L) {
            throw new IllegalArgumentCalendarException(messageHelper.getMessage("Czas_trwania_musi_byc_wiekszy_niz_0"), processCalendar);
        }
        if (processCalendar.getProcessCreateType() == null) {
            throw new EmptyPropertyCalendarException("processCreateType", messageHelper.getMessage("Nie_zdefiniowano_wymaganego_pola", messageHelper.getMessage("Typ_tworzenia_procesu")), processCalendar);
        }
    }

    /**
     * Rights are checked for the calendar owner, not for whoever calls create or update. The start
     * variable must be a date variable of the process definition; the end variable is optional,
     * but when present it must also be a date variable.
     */
    private void validateProcess(ProcessCalendar processCalendar) {
        if (!processRightService.hasRightsToCreateProcess(processCalendar.getOwner().getUserName(), processCalendar.getProcessDefId())) {
            throw new UnauthorizedProcessException(messageHelper.getMessage("Uzytkownik_nie_ma_uprawnien_do_tworzenia_podanego_procesu_lub_proces_nie_istnieje"), processCalendar);
        }
        if (!processDateVariableValidator.isValidProcessDefDateVariable(processCalendar.getVariableIdStartDateTime(), processCalendar.getProcessDefId())) {
            throw new InvalidProcessDateVariableException(
                    messageHelper.getMessage("Zmienna_procesu_nie_jest_typu_datowego", processCalendar.getVariableIdStartDateTime(), processCalendar.getProcessDefId()), processCalendar);
        }
        if (StringUtils.isNotBlank(processCalendar.getVariableIdEndDateTime()) && !processDateVariableValidator.isValidProcessDefDateVariable(processCalendar.getVariableIdEndDateTime(), processCalendar.getProcessDefId())) {
            throw new InvalidProcessDateVariableException(
                    messageHelper.getMessage("Zmienna_procesu_nie_jest_typu_datowego", processCalendar.getVariableIdEndDateTime(), processCalendar.getProcessDefId()), processCalendar);
        }
        // Start and end must both be table variables or both single values. For example, a single
        // start with a table end is rejected, because event building decides array handling from
        // the start variable alone.
        if (StringUtils.isNotBlank(processCalendar.getVariableIdEndDateTime())) {
            boolean bothVariablesMatchType = processDateVariableValidator.isArrayType(processCalendar.getVariableIdStartDateTime(), processCalendar.getProcessDefId()) ==
                                             processDateVariableValidator.isArrayType(processCalendar.getVariableIdEndDateTime(), processCalendar.getProcessDefId());
            if (!bothVariablesMatchType) {
                throw new InvalidProcessDateVariableException(
                        messageHelper.getMessage("Obie_zmienne_musza_byc_naglowkowe_lub_tabelaryczne"), processCalendar);
            }
        }
    }

    /**
     * Computes which criteria to delete and which to insert. Incoming criteria are mapped to
     * entities bound to this calendar and compared with the current ones through
     * ProcessCalendarCriteriaEntity.equals. For example, current {A, B} and incoming {B, C} yield
     * remove {A} and add {C}, while B is left untouched.
     */
    private ProcessCalendarCriteriaUpdateInfo computeCriteriaChanges(ProcessCalendar calendar, ProcessCalendarEntity entity) {
        Set<ProcessCalendarCriteriaEntity> updatedCriteria = Optional.ofNullable(calendar.getCriteria())
                .orElse(Collections.emptySet())
                .stream()
                .map(c -> {
                    var criteriaEntity = calendarMapper.toProcessCalendarCriteriaEntity(c);
                    criteriaEntity.setCalendar(entity);
                    return criteriaEntity;
                })
                .collect(Collectors.toSet());

        // A calendar whose criteria collection is null is treated as having none, so every
        // incoming criterion becomes an addition.
        Set<ProcessCalendarCriteriaEntity> currentCriteria = Optional.ofNullable(entity.getCriteria()).orElse(new HashSet<>());

        Set<ProcessCalendarCriteriaEntity> criteriaToRemove = new HashSet<>(currentCriteria);
        Predicate<ProcessCalendarCriteriaEntity> criteriaShouldNotBeDeletedPredicate = existing ->
                updatedCriteria.stream().anyMatch(existing::equals);
        // An existing criterion survives when any updated criterion equals it; the rest stay in
        // the removal set.
        criteriaToRemove.removeIf(criteriaShouldNotBeDeletedPredicate);

        Set<ProcessCalendarCriteriaEntity> criteriaToAdd = updatedCriteria.stream()
                .filter(newCriteria -> currentCriteria.stream().noneMatch(existing -> existing.equals(newCriteria)))
                .collect(Collectors.toSet());
        // Additions have their ids cleared, so an id copied from the request is never reused for
        // the new rows.
        criteriaToAdd.forEach(criterionToAdd -> criterionToAdd.setId(null));

        return new ProcessCalendarCriteriaUpdateInfo(criteriaToAdd, criteriaToRemove);
    }

    /**
     * Pairs the two sets produced by computeCriteriaChanges so updateProcessCalendarCriteria steps
     * can apply removals before additions.
     */
    private record ProcessCalendarCriteriaUpdateInfo(
            Set<ProcessCalendarCriteriaEntity> criteriaToAdd,
            Set<ProcessCalendarCriteriaEntity> criteriaToRemove
    ) {
    }

    /**
     * Only the owner may delete. The cache is invalidated afterwards, using the id the entity
     * object still holds after dao.delete.
     */
    @Override
    public void deleteProcessCalendar(Long id, User user) throws ProcessCalendarNotFoundException, UnauthorizedCalendarOperationException {
        ProcessCalendarEntity processCalendarEntity = getProcessCalendarEntity(id);
        if (!processCalendarEntity.getOwner().equals(user)) {
            throw new UnauthorizedCalendarOperationException(messageHelper.getMessage("Uzytkownik_nie_jest_wlascicielem_kalendarza", user.getUserName(), processCalendarEntity.getName()));
        }
        dao.delete(processCalendarEntity);
        configElementTranslationsCache.invalidateTranslations(TranslatedConfigElementType.PROCESS_CALENDAR, processCalendarEntity.getId());
    }

    /**
     * Owner-only and idempotent: an existing link id is returned unchanged, otherwise a random
     * UUID is stored and returned. Calling it twice gives the same id until the link is deleted.
     */
    @Override
    public String generateProcessCalendarShareLink(Long calendarId, User user) throws ProcessCalendarNotFoundException, UnauthorizedCalendarOperationException {
        ProcessCalendarEntity processCalendarEntity = getProcessCalendarEntity(calendarId);
        if (!processCalendarEntity.getOwner().equals(user)) {
            throw new UnauthorizedCalendarOperationException(messageHelper.getMessage("Uzytkownik_nie_jest_wlascicielem_kalendarza", user.getUserName(), processCalendarEntity.getName()));
        }
        if (processCalendarEntity.getShareLinkId() != null) {
            return processCalendarEntity.getShareLinkId();
        }
        String shareLinkId = UUID.randomUUID().toString();
        processCalendarEntity.setShareLinkId(shareLinkId);
        dao.update(processCalendarEntity);
        return shareLinkId;
    }

    /**
     * Serves the shared calendar without a logged-in user. Events are fetched as the calendar
     * owner, with no interval bounds and in UTC, and a null link id is rejected before any lookup.
     */
    @Override
    public net.fortuna.ical4j.model.Calendar buildIcalCalendarForShareLinkId(String shareLinkId)
            throws ProcessCalendarNotFoundException, IllegalArgumentException, ResolvingProcessVariableTypeException, ProcessEventsFetchException, ProcessEventsMappingException {
        if (shareLinkId == null) {
            throw new IllegalArgumentException(messageHelper.getMessage("Nie_podano_wymaganych_parametrow"));
        }
        ProcessCalendar processCalendar = dao.findOneByShareLinkId(shareLinkId)
                .map(calendarMapper::toProcessCalendar)
                .orElseThrow(() -> new ProcessCalendarNotFoundException(messageHelper.getMessage("Nie_znaleziono_kalendarza_pod_wskazanym_linkiem", shareLinkId)));
        // The four-argument overload passes no filter and UTC. Null from/to are passed to the
        // search form builder, which decides how an open range is treated.
        List<ProcessCalendarEvent> events = getEventsForProcessCalendarByInterval(processCalendar, processCalendar.getOwner(), null, null);
        return icalCalendarBuilder.buildIcalCalendar(events);
    }

    /**
     * Clearing the id makes the old link resolve to ProcessCalendarNotFoundException. A later
     * generateProcessCalendarShareLink call then issues a new UUID.
     */
    @Override
    public void deleteProcessCalendarShareLink(Long calendarId, User user) throws ProcessCalendarNotFoundException, UnauthorizedCalendarOperationException {
        ProcessCalendarEntity processCalendarEntity = getProcessCalendarEntity(calendarId);
        if (!processCalendarEntity.getOwner().equals(user)) {
            throw new UnauthorizedCalendarOperationException(messageHelper.getMessage("Uzytkownik_nie_jest_wlascicielem_kalendarza", user.getUserName(), processCalendarEntity.getName()));
        }
        processCalendarEntity.setShareLinkId(null);
        dao.update(processCalendarEntity);
    }

    /**
     * Core event query. It checks access, builds one advanced search from the calendar settings,
     * its criteria and the optional filter, runs it as the given user, keeps the latest activity
     * row per process, and maps each row to events parsed in the given time zone.
     */
    @Override
    public List<ProcessCalendarEvent> getEventsForProcessCalendarByInterval(ProcessCalendar processCalendar, User user,
                                                                            @Nullable OffsetDateTime fromDateTime, @Nullable OffsetDateTime toDateTime,
                                                                            @Nullable SearchFormModelDto searchFormModelFromFilter,
                                                                            TimeZone timeZone) throws ProcessCalendarNotFoundException,
            ProcessEventsFetchException, ProcessEventsMappingException, UnauthorizedCalendarOperationException {
        // The cap applies to search rows, before rows are grouped by process and before table
        // variables expand into several events, so the final event count can be below or above it.
        int MAX_FETCHED_EVENTS = 1000;
        ProcessCalendarEntity processCalendarEntity = getProcessCalendarEntity(processCalendar.getId(), "shares", "criteria");
        // Access is granted when any share names this user or a group the user belongs to; the
        // owner passes the next check even with no shares.
        boolean isCalendarSharedToUser = processCalendarEntity.getShares().stream()
                .anyMatch(share -> user.equals(share.getUser()) || user.getGroups().contains(share.getGroup()));
        if (!processCalendarEntity.getOwner().equals(user) && !isCalendarSharedToUser) {
            throw new UnauthorizedCalendarOperationException(
                    messageHelper.getMessage("Uzytkownik_nie_ma_uprawnien_do_kalendarza", user.getUserName(), processCalendarEntity.getName()));
        }
        // Fails early with the process definition id and the translated calendar name when the
        // calendar's process definition is no longer loaded.
        if (!calendarPackageHelper.isProcessLoaded(processCalendarEntity.getProcessDefId())) {
            throw new CalendarProcessNotFoundException(messageHelper.getMessage("Proces_wykorzystany_w_kalendarzu_nie_jest_juz_dostepny",
                    processCalendarEntity.getProcessDefId(), getProcessCalendarTranslation(processCalendarEntity.getId(), TranslatedFieldType.NAME)));
        }
        // Settings come from the freshly loaded entity. The caller's calendar object supplies only
        // the id and is attached to the fetch exception.
        ProcessCalendar calendar = calendarMapper.toProcessCalendar(processCalendarEntity);
        List<ProcessField> processFields = processFieldService.getProcessFields(calendar.getProcessDefId(), null);
        List<ProcessHeaderField> processHeaderFields = processHeaderFieldService.getProcessHeaderFields(calendar.getProcessDefId());
        // Must run before the search form is built, because the default header fields it may add
        // become search columns and event variables.
        addProcessHeaderFieldsForProcessDefId(calendar, processFields, processHeaderFields);
        var createdSearchFormModelDto = calendarHelper.createSearchFormModelForProcessCalendar(calendar, fromDateTime, toDateTime, processFields, processHeaderFields);
        // Criteria variables replace created variables with the same id and are appended after the
        // remaining ones. No column-visibility change or exclusion applies here.
        if (!calendar.getCriteria().isEmpty()) {
            var createdVariables = new ArrayList<>(createdSearchFormModelDto.getProcessVariablesSearchModel().getVariables());
            var variablesFromCriteria = calendar.getCriteria().stream()
                    .map(calendarHelper::createProcessVariableSearchModelFromCriteria)
                    .toList();

            var allVariables = mergeAllVariables(createdVariables, variablesFromCriteria, false, List.of());
            createdSearchFormModelDto.getProcessVariablesSearchModel()
                    .setVariables(allVariables);
        }

        // merge fields configured when adding/editing calendar and from event filter
        if (searchFormModelFromFilter != null) {
            var createdVariables = new ArrayList<>(createdSearchFormModelDto.getProcessVariablesSearchModel().getVariables());
            List<VariableSearchModelDto> variablesFromFilter = searchFormModelFromFilter.getProcessVariablesSearchModel().getVariables();
            List<String> excludedVariableIds = Stream.of(calendar.getVariableIdStartDateTime(), calendar.getVariableIdEndDateTime())
                    .filter(StringUtils::isNotBlank)
                    .toList();

            var allVariables = mergeAllVariables(createdVariables, variablesFromFilter, true, excludedVariableIds);
            createdSearchFormModelDto.getProcessVariablesSearchModel()
                    .setVariables(allVariables);
            // The filter's process and activity detail models replace the built ones wholesale;
            // the default column visibility is then applied on top of them.
            createdSearchFormModelDto.setProcessDetailsSearchModel(searchFormModelFromFilter.getProcessDetailsSearchModel());
            createdSearchFormModelDto.setActivityDetailsSearchModel(searchFormModelFromFilter.getActivityDetailsSearchModel());
            applyDefaultVisibleFieldsToFilter(processHeaderFields, createdSearchFormModelDto);
        }
        List<AdvanceSearchResult> advanceSearchResults;
        // Searches as the requesting user from offset 0 with ascending sort and no sort column.
        // Any exception is logged and rethrown as ProcessEventsFetchException naming the calendar
        // id and process definition id.
        try {
            advanceSearchResults = advanceProcessSearchService.search(createdSearchFormModelDto, user.getUserName(), 0, MAX_FETCHED_EVENTS,
                    null, SortDirection.ASC, false).getData();
        } catch (Exception e) {
            log.info("Error on fetching events from process", e);
            throw new ProcessEventsFetchException(messageHelper.getMessage("Blad_przy_pobieraniu_wydarzen_kalendarza_procesowego", calendar.getId(), calendar.getProcessDefId()), processCalendar);
        }
        // No matching rows means no events, so the grouping below is skipped.
        if (advanceSearchResults.isEmpty()) {
            return List.of();
        }
        // Rows are grouped by process id, and in each group the row with the latest
        // ACTIVITY_START_DATE wins. A missing or unparsed date counts as LocalDateTime.MIN,
        // because a null from the parser empties the Optional. For example, rows for activities
        // started at 10:00 and 12:00 keep the 12:00 row. groupingBy gives no ordering promise, so
        // the ascending search order is not carried across processes.
        return advanceSearchResults.stream()
                .collect(Collectors.groupingBy(AdvanceSearchResult::getProcessId))
                .values()
                .stream()
                .map(advanceSearchResult -> advanceSearchResult.stream()
                        .max(Comparator.comparing(result -> result.getAlVariables().stream()
                                .filter(element -> ProcessHeaderFieldType.ACTIVITY_START_DATE.getValue().equals(element.getName()))
                                .findFirst()
                                .map(element -> calendarHelper.getLocalDateTimeFromString(element.getValue(), timeZone))
                                .orElse(LocalDateTime.MIN)))
                        .orElse(null))
                .filter(Objects::nonNull)
                .flatMap(searchResult -> getEventsFromSearchResult(searchResult, calendar, processFields, processHeaderFields, timeZone))
                .filter(this::isValidEvent)
                .toList();
    }

    /**
     * The process name and the four activity columns are always shown. Description, initiator,
     * state, start, finish and deadline columns are shown only when a header field of the matching
     * type is configured, and a null header-field list turns them all off.
     */
    private void applyDefaultVisibleFieldsToFilter(List<ProcessHeaderField> processHeaderFields, SearchFormModelDto createdSearchFormModelDto) {
        List<ProcessHeaderFieldType> processHeaderFieldTypes = Optional.ofNullable(processHeaderFields)
                .map(processHeaderField -> processHeaderField.stream().map(ProcessHeaderField::getType).toList())
                .orElse(Collections.emptyList());

        // The detail models set from the filter must be fully populated, since every nested
        // extra-value model here is dereferenced without null checks.
        createdSearchFormModelDto.getProcessDetailsSearchModel().getName().getExtraValueSearchModel().setShowColumn(true);
        createdSearchFormModelDto.getProcessDetailsSearchModel().getDescription().getExtraValueSearchModel()
                .setShowColumn(processHeaderFieldTypes.contains(ProcessHeaderFieldType.PROCESS_DESCRIPTION));
        createdSearchFormModelDto.getProcessDetailsSearchModel().getInitiator().getExtraValueSearchModel()
                .setShowColumn(processHeaderFieldTypes.contains(ProcessHeaderFieldType.PROCESS_INITIATOR));
        createdSearchFormModelDto.getProcessDetailsSearchModel().getState().getExtraValueSearchModel().setShowColumn(processHeaderFieldTypes.contains(ProcessHeaderFieldType.PROCESS_STATE));
        createdSearchFormModelDto.getProcessDetailsSearchModel().getCreatedDate().getExtraValueSearchModel().setShowColumn(processHeaderFieldTypes.contains(ProcessHeaderFieldType.PROCESS_START_DATE));
        createdSearchFormModelDto.getProcessDetailsSearchModel().getFinishedDate().getExtraValueSearchModel().setShowColumn(processHeaderFieldTypes.contains(ProcessHeaderFieldType.PROCESS_FINISH_DATE));
        createdSearchFormModelDto.getProcessDetailsSearchModel().getDeadlineTimeDays().getExtraValueSearchModel().setShowColumn(processHeaderFieldTypes.contains(ProcessHeaderFieldType.PROCESS_DEADLINE));
        createdSearchFormModelDto.getActivityDetailsSearchModel().getName().getExtraValueSearchModel().setShowColumn(true);
        createdSearchFormModelDto.getActivityDetailsSearchModel().getState().getExtraValueSearchModel().setShowColumn(true);
        createdSearchFormModelDto.getActivityDetailsSearchModel().getPerformer().getExtraValueSearchModel().setShowColumn(true);
        createdSearchFormModelDto.getActivityDetailsSearchModel().getCreatedDate().getExtraValueSearchModel().setShowColumn(true);
    }

    /**
     * When the process has neither fields nor header fields configured, process name, activity
     * name and activity user are added as defaults. The list is changed in place, so it must be
     * mutable, and the caller's later steps see the additions.
     */
    private void addProcessHeaderFieldsForProcessDefId(ProcessCalendar calendar, List<ProcessField> processFields, List<ProcessHeaderField> processHeaderFields) {
        if (processFields.isEmpty() && processHeaderFields.isEmpty()) {
            processHeaderFields.add(ProcessHeaderField.builder()
                    .processDefId(calendar.getProcessDefId())
                    .type(ProcessHeaderFieldType.PROCESS_NAME)
                    .build());
            processHeaderFields.add(ProcessHeaderField.builder()
                    .processDefId(calendar.getProcessDefId())
                    .type(ProcessHeaderFieldType.ACTIVITY_NAME)
                    .build());
            processHeaderFields.add(ProcessHeaderField.builder()
                    .processDefId(calendar.getProcessDefId())
                    .type(ProcessHeaderFieldType.ACTIVITY_USER)
                    .build());
        }
    }

    /**
     * Result is the created variables whose id is not among the incoming ones, followed by the
     * incoming ones. For example, created [start, amount] merged with incoming [amount', status]
     * gives [start, amount', status]. With the visibility flag on, amount' gets showColumn true
     * because a created variable with that id existed. Incoming DTOs are modified in place.
     */
    private List<VariableSearchModelDto> mergeAllVariables(List<VariableSearchModelDto> createdVariables, List<VariableSearchModelDto> variablesFromFilter, boolean checkColumnVisibility, List<String> excludedVariableIdsFromFilter) {
        // Excluded ids are dropped from the incoming list before the id set is built, so the
        // created variables with those ids are kept instead of being replaced.
        if (CollectionUtils.isNotEmpty(excludedVariableIdsFromFilter)) {
            variablesFromFilter = variablesFromFilter
                    .stream()
                    .filter(variableFromFilter -> excludedVariableIdsFromFilter.stream().noneMatch(id -> id.equals(variableFromFilter.getId())))
                    .toList();
        }
        Set<String> variablesFromFilterIds = variablesFromFilter.stream().map(VariableSearchModelDto::getId).collect(Collectors.toSet());
        List<VariableSearchModelDto> filteredCreatedVariables = createdVariables.stream()
                .filter(createdVariable -> !variablesFromFilterIds.contains(createdVariable.getId()))
                .toList();

        List<VariableSearchModelDto> allVariables = new ArrayList<>(filteredCreatedVariables);
        if (checkColumnVisibility) {
            for (VariableSearchModelDto variableFromFilter : variablesFromFilter) {
                // Checked against the unfiltered created list, so a replaced variable still counts
                // as previously present; created variable ids must be non-null here.
                if (createdVariables.stream().anyMatch(createdVariable -> createdVariable.getId().equals(variableFromFilter.getId()))) {
                    variableFromFilter.getValue().getExtraValueSearchModel().setShowColumn(true);
                }
            }
        }
        allVariables.addAll(variablesFromFilter);
        return allVariables;
    }

    /**
     * Convenience overload without a filter; dates are parsed in UTC.
     */
    @Override
    public List<ProcessCalendarEvent> getEventsForProcessCalendarByInterval(ProcessCalendar processCalendar, User user,
                                                                            @Nullable OffsetDateTime fromDateTime, @Nullable OffsetDateTime toDateTime)
            throws ProcessCalendarNotFoundException, ResolvingProcessVariableTypeException, ProcessEventsFetchException, ProcessEventsMappingException, UnauthorizedCalendarOperationException {
        return getEventsForProcessCalendarByInterval(processCalendar, user, fromDateTime, toDateTime, null, TimeZone.getTimeZone("UTC"));
    }

    /**
     * Passes the joins through, so callers choose which relations are loaded with the
     * translations.
     */
    @Override
    public List<ProcessCalendarTranslation> getProcessCalendarTranslationsForLocale(Locale locale, String... joins) {
        return processCalendarTranslationDao.findByLocale(locale, joins);
    }

    /**
     * A missing translation id raises ServiceException before any change is written.
     */
    @Override
    public void updateProcessCalendarTranslation(Long id, String newValue) {
        var processCalendarTranslation = getProcessCalendarTranslationEntity(id);
        processCalendarTranslation.setValue(newValue);
        processCalendarTranslationDao.update(processCalendarTranslation);
    }

    @Override
    public void deleteProcessCalendarTranslation(Long id) {
        var processCalendarTranslation = getProcessCalendarTranslationEntity(id);
        processCalendarTranslationDao.delete(processCalendarTranslation);
    }

    /**
     * A translation without a target entity is bound to the calendar with the given id, which
     * throws if no such calendar exists. It is then validated and saved, and the id returned by
     * the DAO save is passed back.
     */
    @Override
    public Long addProcessCalendarTranslation(Long processCalendarId, ProcessCalendarTranslation processCalendarTranslation) {
        if (processCalendarTranslation.getTranslatedEntity() == null) {
            processCalendarTranslation.setTranslatedEntity(getProcessCalendarEntity(processCalendarId));
        }
        validateProcessCalendarTranslation(processCalendarTranslation);
        return processCalendarTranslationDao.save(processCalendarTranslation);
    }

    /**
     * Loads every translation for the locale and deletes them one at a time; an empty result
     * deletes nothing.
     */
    @Override
    public void deleteProcessCalendarTranslationsForLocale(Locale locale) {
        processCalendarTranslationDao.findByLocale(locale).forEach(processCalendarTranslationDao::delete);
    }

    /**
     * Uses the locale bound to the current thread by Spring's LocaleContextHolder.
     */
    @Override
    public String getProcessCalendarTranslation(Long entityId, TranslatedFieldType fieldType) {
        return getProcessCalendarTranslation(entityId, fieldType, LocaleContextHolder.getLocale());
    }

    /**
     * The cache is asked for the translation, and the DAO query is handed over as the loader for
     * when the cache has no entry.
     */
    @Override
    public String getProcessCalendarTranslation(Long entityId, TranslatedFieldType fieldType, Locale locale) {
        return configElementTranslationsCache.getTranslation(
                locale,
                TranslatedConfigElementType.PROCESS_CALENDAR,
                entityId,
                fieldType,
                () -> processCalendarTranslationDao.getProcessCalendarTranslation(entityId, fieldType, locale)
        );
    }

    /**
     * Access is granted to the owner or a user the calendar is shared with, and process rights are
     * checked for this acting user. The dates are validated against the calendar before a process
     * is started, and the returned result carries the new process id plus the first activity
     * assigned to the user, or null when there is none.
     */
    @Override
    @Transactional
    public CreateProcessResult createProcessCalendarEvent(long calendarId, User user, CreateProcessCalendarEvent createProcessCalendarEvent)
            throws ProcessCalendarNotFoundException, UnauthorizedCalendarOperationException, IllegalArgumentException {
        ProcessCalendarEntity processCalendarEntity = getProcessCalendarEntity(calendarId, "shares");
        boolean isCalendarSharedToUser = processCalendarEntity.getShares().stream()
                .anyMatch(share -> user.equals(share.getUser()) || user.getGroups().contains(share.getGroup()));
        if (!processCalendarEntity.getOwner().equals(user) && !isCalendarSharedToUser) {
            throw new UnauthorizedCalendarOperationException(
                    messageHelper.getMessage("Uzytkownik_nie_ma_uprawnien_do_kalendarza", user.getUserName(), processCalendarEntity.getName()));
        }
        if (!processRightService.hasRightsToCreateProcess(user.getUserName(), processCalendarEntity.getProcessDefId())) {
            throw new UnauthorizedProcessException(messageHelper.getMessage("Brak_uprawnien_aby_utworzyc_proces"), calendarMapper.toProcessCalendar(processCalendarEntity));
        }
        ProcessCalendar processCalendar = calendarMapper.toProcessCalendar(processCalendarEntity);
        eventValidator.validateProcessCalendarEventDates(processCalendar, createProcessCalendarEvent.startDateTime(), createProcessCalendarEvent.endDateTime(), createProcessCalendarEvent.allDay());
        ProcessBuilderDefinition definition = buildProcessDefinition(user, createProcessCalendarEvent, processCalendar);
        // Process creation runs inside a Shark transaction supplied by the wrapper; the lambda
        // ignores the transaction argument and only returns the new process id.
        String processId = transactionWrapper.doInSharkTransaction(
                (SharkTransaction transaction) -> processService.createProcess(definition)
        );
        CreateProcessResult createProcessResult = new CreateProcessResult(processId);
        // Only the first assigned activity is reported. With no assigned activity the id stays
        // null, so the caller has no activity to open.
        String activityId = activityFinder.findActivitiesAssignedToUserFromProcess(user.getUserName(), processId)
                .stream()
                .findFirst()
                .map(Activity::getActivityId)
                .orElse(null);
        createProcessResult.setActivityId(activityId);
        return createProcessResult;
    }

    /**
     * The XPDL package is looked up by process definition id to get its package id and to type the
     * variables. The process is created by the acting user and started automatically.
     */
    private ProcessBuilderDefinition buildProcessDefinition(User user, CreateProcessCalendarEvent createProcessCalendarEvent, ProcessCalendar processCalendar) {
        org.enhydra.shark.xpdl.elements.Package xpdlPackage = XpdlPackageManager.getInstance().getPackageByProcessDefinitionId(processCalendar.getProcessDefId());
        ProcessBuilderDefinition definition = new ProcessBuilderDefinition();
        definition.setPackageId(xpdlPackage.getId());
        definition.setProcessDefId(processCalendar.getProcessDefId());
        definition.setCreator(user.getUserName());
        definition.setAutoStart(true);
        Map<String, Object> processContext = buildProcessContext(xpdlPackage, processCalendar, createProcessCalendarEvent);
        definition.setVariables(processContext);
        return definition;
    }

    /**
     * Only the calendar's date variables are written. Each is converted with the all-day flag,
     * formatted as yyyy-MM-dd HH:mm:ss, and skipped when it is a header field or blank; the end
     * value is also skipped when the event has no end. The strings are then replaced by typed
     * values through VariableFactory.
     */
    private Map<String, Object> buildProcessContext(org.enhydra.shark.xpdl.elements.Package xpdlPackage, ProcessCalendar processCalendar, CreateProcessCalendarEvent createProcessCalendarEvent) {
        Map<String, Object> processContext = new HashMap<>();
        if (isNotProcessHeaderVariable(processCalendar.getVariableIdStartDateTime())) {
            String startDateTime = calendarDateConverter.toLocalDateTime(createProcessCalendarEvent.startDateTime(),
                            createProcessCalendarEvent.allDay())
                    .format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
            processContext.put(processCalendar.getVariableIdStartDateTime(), startDateTime);
        }
        if (isNotProcessHeaderVariable(processCalendar.getVariableIdEndDateTime()) && StringUtils.isNotBlank(createProcessCalendarEvent.endDateTime())) {
            String endDateTime = calendarDateConverter.toLocalDateTime(createProcessCalendarEvent.endDateTime(),
                            createProcessCalendarEvent.allDay())
                    .format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
            processContext.put(processCalendar.getVariableIdEndDateTime(), endDateTime);
        }
        // Each key put above must come back as a variable in this map, since the loop dereferences
        // the lookup without a null check.
        Map<String, Variable> variables = variableFactory.createVariables(xpdlPackage, processCalendar.getProcessDefId(), null, processContext, false);
        processContext.keySet().forEach(variableId -> {
            Variable variable = variables.get(variableId);
            processContext.put(variable.getId(), variable.getValueAsBasicType());
        });
        return processContext;
    }

    /**
     * True only for a non-blank id that is not one of the header ids. A duration-based calendar
     * has a blank end variable, so no end value is written for it.
     */
    private boolean isNotProcessHeaderVariable(String variableId) {
        return StringUtils.isNotBlank(variableId) && !ProcessDateVariableValidator.VALID_HEADER_IDS.contains(variableId);
    }

    /**
     * Besides calendar access, the user must be among the activity's assignees, compared without
     * case. Dates are validated before the context is built. A blank action name only saves the
     * context; any other name accepts the activity with that action.
     */
    @Override
    public void updateProcessCalendarEvent(long calendarId, User user, ModifyProcessCalendarEvent modifyProcessCalendarEvent)
            throws ProcessCalendarNotFoundException, UnauthorizedCalendarOperationException, IllegalArgumentException, ValidationException {
        ProcessCalendarEntity processCalendarEntity = getProcessCalendarEntity(calendarId, "shares");
        boolean isCalendarSharedToUser = processCalendarEntity.getShares().stream()
                .anyMatch(share -> user.equals(share.getUser()) || user.getGroups().contains(share.getGroup()));
        if (!processCalendarEntity.getOwner().equals(user) && !isCalendarSharedToUser) {
            throw new UnauthorizedCalendarOperationException(
                    messageHelper.getMessage("Uzytkownik_nie_ma_uprawnien_do_kalendarza", user.getUserName(), processCalendarEntity.getName()));
        }
        List<String> activityAssignments = activityService.getAssignments(modifyProcessCalendarEvent.processId(), modifyProcessCalendarEvent.activityId());
        if (activityAssignments.stream().noneMatch(assignment -> assignment.equalsIgnoreCase(user.getUserName()))) {
            throw new UnauthorizedEventOperationException(messageHelper.getMessage("activity.action.error.forbidden.message"));
        }

        ProcessCalendar processCalendar = calendarMapper.toProcessCalendar(processCalendarEntity);
        eventValidator.validateProcessCalendarEventDates(processCalendar, modifyProcessCalendarEvent.startDateTime(), modifyProcessCalendarEvent.endDateTime(), modifyProcessCalendarEvent.allDay());

        Map<String, Object> activityContext = buildActivityContext(modifyProcessCalendarEvent, processCalendar);

        if (StringUtils.isBlank(modifyProcessCalendarEvent.actionName())) {
            updateActivityContext(modifyProcessCalendarEvent.processId(), modifyProcessCalendarEvent.activityId(), activityContext);
        } else {
            acceptActivity(user, modifyProcessCalendarEvent, activityContext);
        }
    }

    /**
     * Starts from the activity's current context. An explicit context in the request is typed and
     * merged, and the event's dates are then not written. Otherwise the start and end dates are
     * written as in process creation, and the whole context is retyped.
     */
    private Map<String, Object> buildActivityContext(ModifyProcessCalendarEvent modifyProcessCalendarEvent, ProcessCalendar processCalendar) {
        Map<String, Object> activityContext = activityService.getActivityContext(modifyProcessCalendarEvent.processId(), modifyProcessCalendarEvent.activityId());
        if (modifyProcessCalendarEvent.context() != null) {
            Map<String, Variable> variables = variableFactory.createVariables(modifyProcessCalendarEvent.processId(), modifyProcessCalendarEvent.activityId(), modifyProcessCalendarEvent.context(), false);
            modifyProcessCalendarEvent.context().keySet().forEach(variableId -> {
                Variable variable = variables.get(variableId);
                activityContext.put(variable.getId(), variable.getValueAsBasicType());
            });
        } else {
            if (isNotProcessHeaderVariable(processCalendar.getVariableIdStartDateTime())) {
                String startDateTime = calendarDateConverter.toLocalDateTime(modifyProcessCalendarEvent.startDateTime(),
                                modifyProcessCalendarEvent.allDay())
                        .format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
                activityContext.put(processCalendar.getVariableIdStartDateTime(), startDateTime);
            }
            if (isNotProcessHeaderVariable(processCalendar.getVariableIdEndDateTime()) && StringUtils.isNotBlank(modifyProcessCalendarEvent.endDateTime())) {
                String endDateTime = calendarDateConverter.toLocalDateTime(modifyProcessCalendarEvent.endDateTime(),
                                modifyProcessCalendarEvent.allDay())
                        .format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
                activityContext.put(processCalendar.getVariableIdEndDateTime(), endDateTime);
            }
            // Retyping covers every context entry, including ones loaded from the activity, so
            // each key must map to a variable of this activity.
            Map<String, Variable> variables = variableFactory.createVariables(modifyProcessCalendarEvent.processId(), modifyProcessCalendarEvent.activityId(), activityContext, false);
            activityContext.keySet().forEach(variableId -> {
                Variable variable = variables.get(variableId);
                activityContext.put(variable.getId(), variable.getValueAsBasicType());
            });
        }
        return activityContext;
    }

    /**
     * The "default-button" action becomes the empty action name before acceptance. An activity
     * that is not open is left unchanged with no error. Ownership is ignored because the
     * assignment check was already done by the caller.
     */
    private void acceptActivity(User user, ModifyProcessCalendarEvent modifyProcessCalendarEvent, Map<String, Object> activityContext) {
        String actionName = modifyProcessCalendarEvent.actionName();
        if (actionName.equals("default-button")) {
            actionName = "";
        }
        Activity activity = activityService.getActivity(modifyProcessCalendarEvent.processId(), modifyProcessCalendarEvent.activityId());
        if (ActivityState.isOpen(activity.getState())) {
            try {
                AcceptationDefinition acceptationDefinition = new AcceptationDefinition(
                        modifyProcessCalendarEvent.processId(),
                        modifyProcessCalendarEvent.activityId(),
                        user.getUserName(),
                        actionName
                );
                acceptationDefinition.setContextMap(activityContext);
                acceptationDefinition.setIgnoreOwnerShip(true);
                acceptationDefinition.setIgnoreValidators(modifyProcessCalendarEvent.ignoreValidators());
                activityService.acceptActivity(acceptationDefinition);
            } catch (ValidationException e) {
                throw e;
            } catch (Exception e) {
                Throwable cause = rootCause(e);
                if (cause instanceof ValidationException) {
                    throw (ValidationException) cause;
                }
                throw e;
            }
        }
    }

    /**
     * The same map is written to the activity context and then to the process context.
     */
    private void updateActivityContext(String processId, String activityId, Map<String, Object> activityContext) {
        activityService.setActivityContext(processId, activityId, activityContext);
        processService.setProcessContext(processId, activityContext);
    }

    /**
     * Follows getCause to the innermost throwable. For example, a RuntimeException wrapping an
     * IllegalStateException wrapping a ValidationException returns the ValidationException; a
     * throwable with no cause returns itself.
     */
    private Throwable rootCause(Throwable throwable) {
        Throwable cause = throwable;
        while (cause.getCause() != null) {
            cause = cause.getCause();
        }
        return cause;
    }

    /**
     * A missing translation raises ServiceException carrying the requested id.
     */
    private ProcessCalendarTranslation getProcessCalendarTranslationEntity(Long id) {
        return Optional.ofNullable(processCalendarTranslationDao.get(id))
                .orElseThrow(() -> new ServiceException(messageHelper.getMessage("Tlumaczenie_kalendarza_procesowego_nie_istnieje", id)));
    }

    /**
     * Both the target entity and the field type are required, and a translation already matching
     * it per the DAO is rejected with the calendar id in the message.
     */
    private void validateProcessCalendarTranslation(ProcessCalendarTranslation processCalendarTranslation) {
        if (processCalendarTranslation.getTranslatedEntity() == null || processCalendarTranslation.getTranslatedFieldType() == null) {
            throw new ServiceException(messageHelper.getMessage("Jedno_z_wymaganych_pol_jest_puste"));
        }
        if (processCalendarTranslationDao.translationExists(processCalendarTranslation)) {
            throw new ServiceException(messageHelper.getMessage("Tlumaczenie_dla_kalendarza_procesowego_juz_istnieje", processCalendarTranslation.getTranslatedEntity().getId()));
        }
    }

    /**
     * Metadata is built once per row and shared by all events from that row. With no end variable
     * configured, the start variable also serves as the end and createEvent adds the duration.
     * Whether the row yields one or several events depends only on the start variable being a
     * table variable.
     */
    private Stream<ProcessCalendarEvent> getEventsFromSearchResult(AdvanceSearchResult searchResult, ProcessCalendar calendar,
                                                                   List<ProcessField> processFields,
                                                                   List<ProcessHeaderField> processHeaderFields,
                                                                   TimeZone timeZone) {
        // Build event metadata
        EventMetadata metadata = buildEventMetadata(searchResult, calendar, processFields, processHeaderFields);
        // Find date variables
        AdvanceVariable startDateVariable = getDateVariable(searchResult, calendar.getVariableIdStartDateTime(), calendar);
        String endDateVariableId = StringUtils.isNotBlank(calendar.getVariableIdEndDateTime()) ?
                calendar.getVariableIdEndDateTime() :
                calendar.getVariableIdStartDateTime();
        AdvanceVariable endDateVariable = getDateVariable(searchResult, endDateVariableId, calendar);
        // Handle array vs single event creation
        if (startDateVariable.isTableVariable()) {
            return createEventsFromArrays(startDateVariable.getValue(), endDateVariable.getValue(), calendar, metadata, timeZone);
        } else {
            return createSingleEvent(startDateVariable.getValue(), endDateVariable.getValue(), calendar, metadata, timeZone);
        }
    }

    /**
     * The calendar name translation is looked up for each row. The month, week and day titles fall
     * back to the main title when their template is blank.
     */
    private EventMetadata buildEventMetadata(AdvanceSearchResult searchResult, ProcessCalendar calendar,
                                             List<ProcessField> processFields, List<ProcessHeaderField> processHeaderFields) {
        List<CalendarVariable> variables = getEventVariables(searchResult, processFields, processHeaderFields);
        List<String> performersIds = searchResult.getPerformers().stream()
                .map(performer -> performer.getUserName())
                .toList();
        String translatedCalendarName = getProcessCalendarTranslation(calendar.getId(), TranslatedFieldType.NAME);
        // Generate title and other templates
        String title = calendarHelper.buildEventNameFromTemplate(calendar.getNameTemplate(), searchResult, translatedCalendarName);
        String titleMonth = StringUtils.isNotBlank(calendar.getNameTemplateMonth()) ?
                calendarHelper.buildEventNameFromTemplate(calendar.getNameTemplateMonth(), searchResult, translatedCalendarName)
                : title;
        String titleWeek = StringUtils.isNotBlank(calendar.getNameTemplateWeek()) ?
                calendarHelper.buildEventNameFromTemplate(calendar.getNameTemplateWeek(), searchResult, translatedCalendarName)
                : title;
        String titleDay = StringUtils.isNotBlank(calendar.getNameTemplateDay()) ?
                calendarHelper.buildEventNameFromTemplate(calendar.getNameTemplateDay(), searchResult, translatedCalendarName)
                : title;
        ActivityState activityState = getActivityState(searchResult);
        return new EventMetadata(variables, performersIds, title, titleMonth, titleWeek, titleDay, activityState, searchResult);
    }

    /**
     * Variables come from process fields first, then header fields, in list order and only when
     * present in the row. A variable with a blank name takes its translation by id, or the id
     * itself when no translation exists.
     */
    private List<CalendarVariable> getEventVariables(AdvanceSearchResult searchResult, List<ProcessField> processFields, List<ProcessHeaderField> processHeaderFields) {
        List<CalendarVariable> variablesFromProcessFields = getCalendarVariablesFromProcessFields(searchResult, processFields);
        List<CalendarVariable> variableFromProcessHeaderFields = getCalendarVariablesFromProcessHeaderFields(searchResult, processHeaderFields);
        List<CalendarVariable> variables = Stream.concat(variablesFromProcessFields.stream(), variableFromProcessHeaderFields.stream()).toList();
        Map<String, String> variableTranslations = calendarVariableTranslationService.getVariableTranslation(variables, searchResult.getProcessDefinitionId());
        variables.stream()
                .filter(variable -> StringUtils.isBlank(variable.getName()))
                .forEach(variable -> variable.setName(variableTranslations.getOrDefault(variable.getId(), variable.getId())));
        return variables;
    }

    /**
     * Reads the ACTIVITY_STATE column of the row; when the column is absent, null is handed to
     * ActivityState.getState.
     */
    private ActivityState getActivityState(AdvanceSearchResult searchResult) {
        return ActivityState.getState(
                searchResult.getAlVariables().stream()
                        .filter(resultVariable -> resultVariable.getName().equals(ProcessHeaderFieldType.ACTIVITY_STATE.getValue()))
                        .findFirst()
                        .map(AdvanceVariable::getValue)
                        .orElse(null));
    }

    /**
     * A configured date variable missing from the row is a mapping error for the whole query, not
     * a skipped event.
     */
    private AdvanceVariable getDateVariable(AdvanceSearchResult searchResult, String variableId, ProcessCalendar calendar) {
        return searchResult.getAlVariables()
                .stream()
                .filter(variable -> variable.getName().equals(variableId))
                .findFirst()
                .orElseThrow(() -> new ProcessEventsMappingException(messageHelper.getMessage("Blad_przy_przetwarzaniu_wydarzen_kalendarza_procesowego", calendar.getId(), calendar.getProcessDefId()), calendar));
    }

    /**
     * Values are split on ";" and paired by index, so "a;b" with "c;d" gives events (a,c) and
     * (b,d), while differing counts such as "a;b" with "c" give no events for that row.
     * String.split drops trailing empty strings, so a value of only separators like ";" yields
     * zero elements and is caught by the second check.
     */
    private Stream<ProcessCalendarEvent> createEventsFromArrays(String startDatesStr, String endDatesStr, ProcessCalendar calendar, EventMetadata metadata,
                                                                TimeZone timeZone) {
        String[] startDates = startDatesStr.split(";");
        String[] endDates = endDatesStr.split(";");
        if (startDates.length != endDates.length) {
            return Stream.empty();
        }
        if (startDates.length < 1 || endDates.length < 1) {
            return Stream.empty();
        }
        return IntStream.range(0, startDates.length)
                .mapToObj(i -> createEvent(startDates[i], endDates[i], calendar, metadata, timeZone));
    }

    private Stream<ProcessCalendarEvent> createSingleEvent(String startDate, String endDate, ProcessCalendar calendar, EventMetadata metadata, TimeZone timeZone) {
        return Stream.of(createEvent(startDate, endDate, calendar, metadata, timeZone));
    }

    /**
     * Both strings are parsed in the given time zone. When the calendar has a duration, the end,
     * which is the start variable for such calendars, is moved forward by the minutes from
     * eventDurationResolver. For example, a 09:00 start with 90 minutes ends at 10:30. A null end
     * is left null.
     */
    private ProcessCalendarEvent createEvent(String startDate, String endDate, ProcessCalendar calendar, EventMetadata metadata, TimeZone timeZone) {
        LocalDateTime startDateTimeUTC = calendarHelper.getLocalDateTimeFromString(startDate, timeZone);
        LocalDateTime endDateTimeUTC = calendarHelper.getLocalDateTimeFromString(endDate, timeZone);

        if (calendar.getDurationMinutes() != null && endDateTimeUTC != null) {
            long durationMinutes = eventDurationResolver.resolveCalendarDurationMinutes(calendar);
            endDateTimeUTC = endDateTimeUTC.plusMinutes(durationMinutes);
        }

        return ProcessCalendarEvent.builder()
                .calendar(calendar)
                .title(metadata.title())
                .titleMonth(metadata.titleMonth())
                .titleWeek(metadata.titleWeek())
                .titleDay(metadata.titleDay())
                .description(calendarHelper.buildEventDescriptionFromTemplate(calendar.getDescriptionTemplate(), metadata.searchResult()))
                .allDay(calendar.isAllDay())
                .startDateTimeUTC(startDateTimeUTC)
                .endDateTimeUTC(endDateTimeUTC)
                .processId(metadata.searchResult().getProcessId())
                .activityId(metadata.searchResult().getActivityId())
                .performersIds(metadata.performersIds())
                .variables(metadata.variables())
                .activityState(metadata.activityState())
                .build();
    }

    /**
     * Keeps events with both dates present and start not after end, so zero-length events stay.
     * Dates that failed to parse arrive as null and are dropped here.
     */
    private boolean isValidEvent(ProcessCalendarEvent processCalendarEvent) {
        return processCalendarEvent.getStartDateTimeUTC() != null &&
                processCalendarEvent.getEndDateTimeUTC() != null &&
                (processCalendarEvent.getStartDateTimeUTC().isBefore(processCalendarEvent.getEndDateTimeUTC()) ||
                        processCalendarEvent.getStartDateTimeUTC().isEqual(processCalendarEvent.getEndDateTimeUTC()));
    }

    /**
     * Each process field is matched by its variable id against result variable names. The first
     * match is wrapped as a CalendarVariable, and fields absent from the row are skipped.
     */
    private List<CalendarVariable> getCalendarVariablesFromProcessFields(AdvanceSearchResult searchResult, List<ProcessField> processFields) {
        return processFields.stream()
                .map(processField -> searchResult.getAlVariables()
                        .stream()
                        .filter(advanceVariable -> advanceVariable.getName().equals(processField.getVariableId()))
                        .findFirst()
                        .orElse(null)
                )
                .filter(Objects::nonNull)
                .map(CalendarVariable::new)
                .toList();
    }
    
    /**
     * Header fields are matched by their type's value against result variable names, so the
     * default fields added for unconfigured processes are picked up here too.
     */
    private List<CalendarVariable> getCalendarVariablesFromProcessHeaderFields(AdvanceSearchResult searchResult, List<ProcessHeaderField> processHeaderFields) {
        return processHeaderFields.stream()
                .map(processHeaderField -> searchResult.getAlVariables()
                        .stream()
                        .filter(advanceVariable -> advanceVariable.getName().equals(processHeaderField.getType().getValue()))
                        .findFirst()
                        .orElse(null)
                )
                .filter(Objects::nonNull)
                .map(CalendarVariable::new)
                .toList();
    }

    /**
     * Per-row data shared by every event built from one search result, including the row itself
     * for description templates and ids.
     */
    private record EventMetadata(
            List<CalendarVariable> variables,
            List<String> performersIds,
            String title,
            String titleMonth,
            String titleWeek,
            String titleDay,
            ActivityState activityState,
            AdvanceSearchResult searchResult
    ) {
    }

    /**
     * Constructor injection of every collaborator except the DAO, which arrives through setDao.
     * The names in ConstructorProperties must stay in the same order as the parameters.
     */
    @ConstructorProperties({"calendarMapper", "icalCalendarBuilder", "messageHelper", "advanceProcessSearchService",
            "calendarHelper", "processRightService", "processDateVariableValidator", "processCalendarTranslationDao",
            "configElementTranslationsCache", "processCalendarCriteriaEntityDao", "processFieldService",
            "processHeaderFieldService", "calendarVariableTranslationService", "activityService", "processService",
            "variableFactory", "eventValidator", "calendarDateConverter", "eventDurationResolver",
            "calendarPackageHelper", "transactionWrapper", "activityFinder"})
    @Autowired
    public ProcessCalendarServiceImpl(final CalendarMapper calendarMapper, final IcalCalendarBuilder icalCalendarBuilder,
                                      final MessageHelperBean messageHelper,
                                      final AdvanceProcessSearchService advanceProcessSearchService, final CalendarHelper calendarHelper, final ProcessRightService processRightService,
                                      final ProcessDateVariableValidator processDateVariableValidator, final ProcessCalendarTranslationDao processCalendarTranslationDao,
                                      final ConfigElementTranslationsCache configElementTranslationsCache,
                                      final ProcessCalendarCriteriaEntityDao processCalendarCriteriaEntityDao,
                                      final ProcessFieldService processFieldService, final ProcessHeaderFieldService processHeaderFieldService,
                                      final CalendarVariableTranslationService calendarVariableTranslationService,
                                      final ActivityService activityService, final ProcessService processService, final VariableFactory variableFactory, final EventValidator eventValidator, final CalendarDateConverter calendarDateConverter, final EventDurationResolver eventDurationResolver, final CalendarPackageHelper calendarPackageHelper, final TransactionWrapper transactionWrapper, final ActivityFinder activityFinder) {
        this.calendarMapper = calendarMapper;
        this.icalCalendarBuilder = icalCalendarBuilder;
        this.messageHelper = messageHelper;
        this.advanceProcessSearchService = advanceProcessSearchService;
        this.calendarHelper = calendarHelper;
        this.processRightService = processRightService;
        this.processDateVariableValidator = processDateVariableValidator;
        this.processCalendarTranslationDao = processCalendarTranslationDao;
        this.configElementTranslationsCache = configElementTranslationsCache;
        this.processCalendarCriteriaEntityDao = processCalendarCriteriaEntityDao;
        this.processFieldService = processFieldService;
        this.processHeaderFieldService = processHeaderFieldService;
        this.calendarVariableTranslationService = calendarVariableTranslationService;
        this.activityService = activityService;
        this.processService = processService;
        this.variableFactory = variableFactory;
        this.eventValidator = eventValidator;
        this.calendarDateConverter = calendarDateConverter;
        this.eventDurationResolver = eventDurationResolver;
        this.calendarPackageHelper = calendarPackageHelper;
        this.transactionWrapper = transactionWrapper;
        this.activityFinder = activityFinder;
    }
}
