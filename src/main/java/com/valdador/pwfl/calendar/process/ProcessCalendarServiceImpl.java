/*
 * Manages calendars whose events come from workflow processes: each calendar ties a process
 * definition to a start date variable and either an end date variable or a fixed duration. Create
 * and update validate the definition, persist the entity with its search criteria and invalidate
 * cached translations; delete also removes the calendar from every calendar set. Events are read
 * by turning the calendar, its criteria and an optional user filter into one advanced process
 * search, keeping one result row per process and expanding it into one event, or several when the
 * date variables hold semicolon-separated table values. Creating or moving an event writes the
 * dates back as process variables, either by starting a new process or by updating or accepting an
 * open activity. Access means being the owner, being shared the calendar directly or through a
 * group, or, in most checks, having it in a calendar set; a share link exposes the owner's view as
 * an iCalendar feed.
 */
package com.valdador.pwfl.calendar.process;

import com.talrarex.util.AdvanceSearchResult;
import com.talrarex.util.AdvanceSearchResult.AdvanceVariable;
import com.talrarex.util.XpdlPackageManager;
import com.valdador.pwfl.administration.processField.ProcessField;
import com.valdador.pwfl.administration.processField.ProcessFieldService;
import com.valdador.pwfl.administration.processHeaderField.ProcessHeaderField;
import com.valdador.pwfl.administration.processHeaderField.ProcessHeaderFieldService;
import com.valdador.pwfl.administration.processHeaderField.ProcessHeaderFieldType;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.calendar.Calendar;
import com.valdador.pwfl.calendar.CalendarType;
import com.valdador.pwfl.calendar.CalendarVariable;
import com.valdador.pwfl.calendar.ProcessCalendar;
import com.valdador.pwfl.calendar.calendarSet.CalendarSetService;
import com.valdador.pwfl.calendar.calendarSet.domain.CalendarId;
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
import com.valdador.pwfl.calendar.process.api.ProcessCalendarService;
import com.valdador.pwfl.calendar.support.CalendarHelper;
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
import com.valdador.pwfl.web.search.model.ValueSearchModelDto;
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

import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import javax.annotation.Nullable;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.enhydra.shark.xpdl.elements.Package;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import static com.valdador.pwfl.administration.processHeaderField.ProcessHeaderFieldType.ACTIVITY_START_DATE;
import static com.valdador.pwfl.administration.processHeaderField.ProcessHeaderFieldType.ACTIVITY_STATE;
import static java.util.Comparator.comparing;
import static java.util.stream.Collectors.groupingBy;

@Slf4j
@Service
@Transactional
@RequiredArgsConstructor(onConstructor = @__(@Autowired))
class ProcessCalendarServiceImpl extends EditableServiceImpl<ProcessCalendarEntity, Long, ProcessCalendarEntityDao> implements ProcessCalendarService {

    /**
     * Converts between ProcessCalendar models and entities, including criteria. Every public
     * method returns mapped models rather than entities.
     */
    private final ProcessCalendarMapper calendarMapper;
    private final IcalCalendarBuilder icalCalendarBuilder;
    private final MessageHelperBean messageHelper;
    /**
     * Runs the search that supplies event rows. The calendar's search model is built from its
     * settings, criteria and filter before this is called.
     */
    private final AdvanceProcessSearchService advanceProcessSearchService;
    /**
     * Builds search models, parses date strings in a given time zone and renders event titles and
     * descriptions from templates.
     */
    private final CalendarHelper calendarHelper;
    private final ProcessRightService processRightService;
    private final ProcessDateVariableValidator processDateVariableValidator;
    private final ProcessCalendarTranslationDao processCalendarTranslationDao;
    /**
     * Cache of translated calendar names keyed by element type and calendar id. Update and delete
     * invalidate it so a changed or removed calendar is reloaded from the DAO.
     */
    private final ConfigElementTranslationsCache configElementTranslationsCache;
    private final ProcessCalendarCriteriaEntityDao processCalendarCriteriaEntityDao;
    private final ProcessFieldService processFieldService;
    private final ProcessHeaderFieldService processHeaderFieldService;
    private final CalendarVariableTranslationService calendarVariableTranslationService;
    private final ActivityService activityService;
    private final ProcessService processService;
    private final VariableFactory variableFactory;
    private final EventValidator eventValidator;
    /**
     * Turns an event's incoming start or end string, plus the all-day flag, into a LocalDateTime
     * before it is written to a process variable.
     */
    private final ProcessCalendarDateConverter processCalendarDateConverter;
    private final EventDurationResolver eventDurationResolver;
    private final CalendarPackageHelper calendarPackageHelper;
    /**
     * Runs process creation inside a workflow-engine transaction, separate from the Spring
     * transaction on this class.
     */
    private final TransactionWrapper transactionWrapper;
    private final ActivityFinder activityFinder;
    /**
     * Holds calendar sets; used both as an access path in hasAccessToCalendar and to remove a
     * deleted calendar from every set.
     */
    private final CalendarSetService calendarSetService;

    /**
     * Field injection for the dao field inherited from EditableServiceImpl; without it every dao
     * call in this class would fail with a null reference.
     */
    @Autowired
    public void setDao(ProcessCalendarEntityDao dao) {
        this.dao = dao;
    }

    /**
     * Used with a calendar id to build the CalendarId that calendar sets use, so it must stay
     * PROCESS for set lookups and deletions to match.
     */
    @Override
    public CalendarType calendarType() {
        return CalendarType.PROCESS;
    }

    /**
     * Lists the calendars the DAO returns for the user; which ownership or sharing rules apply is
     * decided by the DAO query.
     */
    @Override
    public List<ProcessCalendar> getCalendars(User user) {
        return dao.findByUser(user).stream()
                .map(calendarMapper::toProcessCalendar)
                .toList();
    }

    /**
     * Loads a calendar by id and turns a null from the DAO into ProcessCalendarNotFoundException,
     * so callers never receive null.
     */
    private ProcessCalendarEntity getProcessCalendarEntity(Long id) {
        return Optional.ofNullable(dao.get(id))
                .orElseThrow(() ->
                        new ProcessCalendarNotFoundException(
                                messageHelper.getMessage("Kalendarz_o_podanym_id_nie_istnieje", id)
                        )
                );
    }

    /**
     * Same lookup, but passes association names to the DAO so those relations come loaded; event
     * queries pass "shares" and "criteria" because the access check and search building read them.
     */
    private ProcessCalendarEntity getProcessCalendarEntity(Long id, String... joins) {
        return Optional.ofNullable(dao.get(id, joins))
                .orElseThrow(() ->
                        new ProcessCalendarNotFoundException(
                                messageHelper.getMessage("Kalendarz_o_podanym_id_nie_istnieje", id)
                        )
                );
    }

    /**
     * Returns the calendar only if hasAccessToCalendar accepts the user: owner, direct or group
     * share, or calendar-set membership.
     */
    @Override
    public ProcessCalendar getCalendar(Long id, User user) throws ProcessCalendarNotFoundException,
            UnauthorizedCalendarOperationException {
        ProcessCalendarEntity processCalendarEntity = getProcessCalendarEntity(id);

        if (!hasAccessToCalendar(processCalendarEntity, user)) {
            throw new UnauthorizedCalendarOperationException(
                    messageHelper.getMessage("Uzytkownik_nie_ma_uprawnien_do_kalendarza", user.getUserName(), processCalendarEntity.getName())
            );
        }

        return calendarMapper.toProcessCalendar(processCalendarEntity);
    }

    /**
     * The argument must be a ProcessCalendar; any other Calendar subtype fails at the cast with
     * ClassCastException. validateCalendar runs before validateProcess because the latter
     * dereferences the owner, which the former guarantees is not null.
     */
    @Override
    public ProcessCalendar createCalendar(Calendar calendar) throws EmptyPropertyCalendarException, IllegalArgumentCalendarException, InvalidProcessDateVariableException {
        ProcessCalendar processCalendar = (ProcessCalendar) calendar;

        validateCalendar(processCalendar);
        validateProcess(processCalendar);

        ProcessCalendarEntity entity = calendarMapper.toProcessCalendarEntity(processCalendar);
        // Criteria are mapped separately and linked back to the new entity so they are saved with
        // it.
        entity.setCriteria(prepareCriteria(processCalendar, entity));

        dao.save(entity);

        return calendarMapper.toProcessCalendar(entity);
    }

    /**
     * Maps request criteria to entities owned by the given calendar entity. A null criteria
     * collection yields an empty immutable set; duplicates collapse because the result is a Set.
     */
    private Set<ProcessCalendarCriteriaEntity> prepareCriteria(ProcessCalendar processCalendar, ProcessCalendarEntity entity) {
        Set<ProcessCalendarCriteriaEntity> criteria = Set.of();
        if (processCalendar.getCriteria() != null) {
            criteria = processCalendar.getCriteria().stream()
                    .map(calendarMapper::toProcessCalendarCriteriaEntity)
                    .collect(Collectors.toSet());
            // Each criterion gets its back-reference to the calendar here; without it the
            // criterion would be saved unattached.
            criteria.forEach(c -> c.setCalendar(entity));
        }

        return criteria;
    }

    @Override
    public ProcessCalendar updateCalendar(long id, Calendar calendar) throws ProcessCalendarNotFoundException,
            UnauthorizedCalendarOperationException, EmptyPropertyCalendarException, IllegalArgumentException,
            InvalidProcessDateVariableException {
        // Same cast rule as createCalendar. The entity is loaded first so a missing id fails with
        // not-found before any ownership or validation error.
        ProcessCalendar processCalendar = (ProcessCalendar) calendar;
        ProcessCalendarEntity processCalendarEntity = getProcessCalendarEntity(id);

        // Only the owner may update. The owner comes from the incoming calendar, not from the
        // session. A null owner on the request is rejected here as well.
        if (!processCalendarEntity.getOwner().equals(processCalendar.getOwner())) {
            throw new UnauthorizedCalendarOperationException(
                    messageHelper.getMessage("Uzytkownik_nie_jest_wlascicielem_kalendarza", Optional.ofNullable(processCalendar.getOwner()).map(User::getUserName).orElse(null), processCalendarEntity.getName())
            );
        }

        // Passing the stored entity lets validation skip the duplicate-name check when the trimmed
        // name is unchanged.
        validateCalendar(processCalendar, processCalendarEntity);
        validateProcess(processCalendar);

        // Every editable column is overwritten from the request; a field left null in the request
        // clears the stored value. The share link id and owner are not touched.
        // getProcessCreateRestriction must not be null or the next calls fail.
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
        processCalendarEntity.setAllowWorkdays(processCalendar.getProcessCreateRestriction().allowWorkdays());
        processCalendarEntity.setAllowSaturdays(processCalendar.getProcessCreateRestriction().allowSaturdays());
        processCalendarEntity.setAllowHolidays(processCalendar.getProcessCreateRestriction().allowHolidays());
        processCalendarEntity.setProcessCreateType(processCalendar.getProcessCreateType());

        // Criteria are updated by difference: removed ones leave the collection and are deleted by
        // their own DAO, new ones are added with a null id so they are inserted as new rows, and
        // unchanged ones keep their identity.
        ProcessCalendarCriteriaUpdateInfo criteriaChanges = computeCriteriaChanges(processCalendar, processCalendarEntity);
        processCalendarEntity.getCriteria().removeAll(criteriaChanges.criteriaToRemove());
        criteriaChanges.criteriaToRemove().forEach(processCalendarCriteriaEntityDao::delete);
        processCalendarEntity.getCriteria().addAll(criteriaChanges.criteriaToAdd());

        dao.update(processCalendarEntity);

        // The cached translated name is dropped because the name may have changed; the next lookup
        // reloads it from the DAO.
        configElementTranslationsCache.invalidateTranslations(
                TranslatedConfigElementType.PROCESS_CALENDAR,
                processCalendarEntity.getId()
        );

        return calendarMapper.toProcessCalendar(processCalendarEntity);
    }

    /**
     * Create-time variant with no stored calendar, so the duplicate-name check always runs.
     */
    private void validateCalendar(ProcessCalendar processCalendar) {
        validateCalendar(processCalendar, null);
    }

    /**
     * Rules, checked in this order with the first failure thrown: name not blank; trimmed name
     * unique for the owner unless unchanged; owner set; process definition id set; start variable
     * set; exactly one of end variable or non-zero duration; duration not negative; process create
     * type set.
     */
    private void validateCalendar(ProcessCalendar processCalendar, @Nullable ProcessCalendarEntity modifiedProcessCalendar) {
        if (StringUtils.isBlank(processCalendar.getName())) {
            throw new EmptyPropertyCalendarException(
                    "name",
                    messageHelper.getMessage("Nie_zdefiniowano_wymaganego_pola", messageHelper.getMessage("Nazwa")),
                    processCalendar
            );
        }

        // Stored name of the calendar being updated, or null on create, in which case the trimmed
        // new name never equals it and uniqueness is always queried.
        String name = Optional.ofNullable(modifiedProcessCalendar)
                .map(ProcessCalendarEntity::getName)
                .orElse(null);
        // The name-uniqueness check is skipped when the name is unchanged on update. The name is
        // checked trimmed, as update stores it. It runs before the null-owner check, so a null
        // owner reaches the DAO query.
        if (!processCalendar.getName().trim().equals(name) && dao.existsCalendarWithSameNameAndOwner(processCalendar.getName().trim(), processCalendar.getOwner())) {
            throw new IllegalArgumentCalendarException(
                    messageHelper.getMessage("Kalendarz_o_podanej_nazwie_juz_istnieje", processCalendar.getName()),
                    processCalendar
            );
        }

        if (processCalendar.getOwner() == null) {
            throw new IllegalArgumentCalendarException(
                    messageHelper.getMessage("Wlasciciel_kalendarza_musi_byc_zdefiniowany"),
                    processCalendar
            );
        }

        if (StringUtils.isBlank(processCalendar.getProcessDefId())) {
            throw new EmptyPropertyCalendarException(
                    "processDefId",
                    messageHelper.getMessage("Nie_zdefiniowano_wymaganego_pola", messageHelper.getMessage("Id_definicji_procesu")),
                    processCalendar
            );
        }

        if (StringUtils.isBlank(processCalendar.getVariableIdStartDateTime())) {
            throw new EmptyPropertyCalendarException(
                    "variableIdStartDateTime",
                    messageHelper.getMessage("Nie_zdefiniowano_wymaganego_pola", messageHelper.getMessage("Zmienna_daty_rozpoczecia")),
                    processCalendar
            );
        }

        // A duration of 0 counts as no duration, so it is handled like a missing value rather than
        // a length.
        boolean isDurationEmpty = processCalendar.getDurationMinutes() == null || processCalendar.getDurationMinutes().equals(0L);
        boolean isVariableEndDateEmpty = StringUtils.isBlank(processCalendar.getVariableIdEndDateTime());

        // Example: no end variable and duration 0 fails here; end variable set and duration 30
        // fails at the next check; no end variable and duration 30 passes both.
        if (isVariableEndDateEmpty && isDurationEmpty) {
            throw new IllegalArgumentCalendarException(
                    messageHelper.getMessage("Zmienna_daty_zakonczenia_lub_czas_trwania_musi_byc_zdefiniowana"),
                    processCalendar
            );
        }

        if (!isDurationEmpty && !isVariableEndDateEmpty) {
            throw new IllegalArgumentCalendarException(
                    messageHelper.getMessage("Nie_mozna_zdefiniowac_jednoczesnie_daty_zakonczenia_i_czasu_trwania"),
                    processCalendar
            );
        }

        // Only negative durations reach this branch, since 0 and null were already treated as
        // empty.
        if (!isDurationEmpty && processCalendar.getDurationMinutes() < 0) {
            throw new IllegalArgumentCalendarException(
                    messageHelper.getMessage("Czas_trwania_musi_byc_wiekszy_niz_0"),
                    processCalendar
            );
        }

        if (processCalendar.getProcessCreateType() == null) {
            throw new EmptyPropertyCalendarException(
                    "processCreateType",
                    messageHelper.getMessage("Nie_zdefiniowano_wymaganego_pola", messageHelper.getMessage("Typ_tworzenia_procesu")),
                    processCalendar
            );
        }
    }

    /**
     * Checks the process definition against the owner's rights, not the current user's, so the
     * owner must be non-null; callers run validateCalendar first to ensure that.
     */
    private void validateProcess(ProcessCalendar processCalendar) {
        if (!processRightService.hasRightsToCreateProcess(processCalendar.getOwner().getUserName(), processCalendar.getProcessDefId())) {
            throw new UnauthorizedProcessException(
                    messageHelper.getMessage("Uzytkownik_nie_ma_uprawnien_do_tworzenia_podanego_procesu_lub_proces_nie_istnieje"),
                    processCalendar
            );
        }

        // The start variable must be a date variable of the chosen process definition; the
        // validator decides what counts as one.
        if (!processDateVariableValidator.isValidProcessDefDateVariable(processCalendar.getVariableIdStartDateTime(), processCalendar.getProcessDefId())) {
            throw new InvalidProcessDateVariableException(
                    messageHelper.getMessage("Zmienna_procesu_nie_jest_typu_datowego",
                            processCalendar.getVariableIdStartDateTime(),
                            processCalendar.getProcessDefId()
                    ),
                    processCalendar
            );
        }

        // The end variable is optional, so it is checked only when given.
        if (StringUtils.isNotBlank(processCalendar.getVariableIdEndDateTime()) &&
                !processDateVariableValidator.isValidProcessDefDateVariable(processCalendar.getVariableIdEndDateTime(), processCalendar.getProcessDefId())) {
            throw new InvalidProcessDateVariableException(
                    messageHelper.getMessage("Zmienna_procesu_nie_jest_typu_datowego",
                            processCalendar.getVariableIdEndDateTime(),
                            processCalendar.getProcessDefId()
                    ),
                    processCalendar
            );
        }

        // Start and end must both be table variables or both header variables, since event
        // building pairs their values one to one; with a duration only, there is nothing to
        // compare.
        if (StringUtils.isNotBlank(processCalendar.getVariableIdEndDateTime())) {
            boolean bothVariablesMatchType = processDateVariableValidator.isArrayType(processCalendar.getVariableIdStartDateTime(), processCalendar.getProcessDefId()) ==
                    processDateVariableValidator.isArrayType(processCalendar.getVariableIdEndDateTime(), processCalendar.getProcessDefId());

            if (!bothVariablesMatchType) {
                throw new InvalidProcessDateVariableException(
                        messageHelper.getMessage("Obie_zmienne_musza_byc_naglowkowe_lub_tabelaryczne"),
                        processCalendar
                );
            }
        }
    }

    /**
     * Compares the request's criteria with the stored ones using the entity equals. Example:
     * stored {A,B}, request {B,C} gives remove {A} and add {C}; B is left alone. A null request
     * collection removes all stored criteria.
     */
    private ProcessCalendarCriteriaUpdateInfo computeCriteriaChanges(ProcessCalendar calendar, ProcessCalendarEntity entity) {
        Set<ProcessCalendarCriteriaEntity> updatedCriteria = Optional.ofNullable(calendar.getCriteria())
                .orElse(Collections.emptySet())
                .stream()
                .map(c -> {
                    ProcessCalendarCriteriaEntity criteriaEntity = calendarMapper.toProcessCalendarCriteriaEntity(c);
                    // New entities point at the calendar so those that end up in criteriaToAdd are
                    // attached to it when saved.
                    criteriaEntity.setCalendar(entity);

                    return criteriaEntity;
                })
                .collect(Collectors.toSet());

        Set<ProcessCalendarCriteriaEntity> currentCriteria = Optional.ofNullable(entity.getCriteria())
                .orElse(new HashSet<>());

        // Starts from all stored criteria and drops those with an equal one in the request; the
        // rest are removed.
        Set<ProcessCalendarCriteriaEntity> criteriaToRemove = new HashSet<>(currentCriteria);
        Predicate<ProcessCalendarCriteriaEntity> criteriaShouldNotBeDeletedPredicate = existing -> updatedCriteria.stream()
                .anyMatch(existing::equals);
        criteriaToRemove.removeIf(criteriaShouldNotBeDeletedPredicate);

        Set<ProcessCalendarCriteriaEntity> criteriaToAdd = updatedCriteria.stream()
                .filter(newCriteria -> currentCriteria.stream().noneMatch(existing -> existing.equals(newCriteria)))
                .collect(Collectors.toSet());
        // Ids copied from the request are cleared so added criteria are inserted as new rows
        // rather than merged into an existing id.
        criteriaToAdd.forEach(criterionToAdd -> criterionToAdd.setId(null));

        return new ProcessCalendarCriteriaUpdateInfo(criteriaToAdd, criteriaToRemove);
    }

    /**
     * Only the owner may delete; the check compares the stored owner with the given user using
     * User equals.
     */
    @Override
    public void deleteCalendar(Long id, User user) throws ProcessCalendarNotFoundException, UnauthorizedCalendarOperationException {
        ProcessCalendarEntity processCalendarEntity = getProcessCalendarEntity(id);

        if (!processCalendarEntity.getOwner().equals(user)) {
            throw new UnauthorizedCalendarOperationException(
                    messageHelper.getMessage("Uzytkownik_nie_jest_wlascicielem_kalendarza", user.getUserName(), processCalendarEntity.getName())
            );
        }

        dao.delete(processCalendarEntity);

        // The entity id is still readable after delete, so it is used to evict the cached
        // translations.
        configElementTranslationsCache.invalidateTranslations(
                TranslatedConfigElementType.PROCESS_CALENDAR,
                processCalendarEntity.getId()
        );

        // The calendar is then removed from the sets it belongs to, for this user, by its typed
        // id.
        CalendarId calendarId = new CalendarId(id, calendarType());
        calendarSetService.deleteCalendarFromAllSets(calendarId, user);
    }

    /**
     * Owner only. Returns the existing link id if one is set, so repeated calls give the same
     * link; otherwise a random UUID string is stored and returned.
     */
    @Override
    public String generateShareLink(Long calendarId, User user) throws ProcessCalendarNotFoundException, UnauthorizedCalendarOperationException {
        ProcessCalendarEntity processCalendarEntity = getProcessCalendarEntity(calendarId);

        if (!processCalendarEntity.getOwner().equals(user)) {
            throw new UnauthorizedCalendarOperationException(
                    messageHelper.getMessage("Uzytkownik_nie_jest_wlascicielem_kalendarza", user.getUserName(), processCalendarEntity.getName())
            );
        }

        if (StringUtils.isNotBlank(processCalendarEntity.getShareLinkId())) {
            return processCalendarEntity.getShareLinkId();
        }

        String shareLinkId = UUID.randomUUID().toString();
        processCalendarEntity.setShareLinkId(shareLinkId);
        dao.update(processCalendarEntity);

        return shareLinkId;
    }

    /**
     * Public feed entry: no user is passed in, so events are read as the calendar's owner, with no
     * interval bounds and the UTC overload. A null id is rejected before any query.
     */
    @Override
    public net.fortuna.ical4j.model.Calendar buildIcalCalendar(String shareLinkId) throws ProcessCalendarNotFoundException, IllegalArgumentException, ResolvingProcessVariableTypeException, ProcessEventsFetchException, ProcessEventsMappingException {
        if (shareLinkId == null) {
            throw new IllegalArgumentException(messageHelper.getMessage("Nie_podano_wymaganych_parametrow"));
        }

        ProcessCalendar processCalendar = dao.findOneByShareLinkId(shareLinkId)
                .map(calendarMapper::toProcessCalendar)
                .orElseThrow(() -> new ProcessCalendarNotFoundException(messageHelper.getMessage("Nie_znaleziono_kalendarza_pod_wskazanym_linkiem", shareLinkId)));

        List<ProcessCalendarEvent> events = getEventsForCalendarByInterval(processCalendar.getId(), processCalendar.getOwner(), null, null);

        return icalCalendarBuilder.buildIcalCalendar(events);
    }

    /**
     * Owner only. Clearing the id makes later buildIcalCalendar calls with the old link fail with
     * not-found.
     */
    @Override
    public void deleteShareLink(Long calendarId, User user) throws ProcessCalendarNotFoundException, UnauthorizedCalendarOperationException {
        ProcessCalendarEntity processCalendarEntity = getProcessCalendarEntity(calendarId);

        if (!processCalendarEntity.getOwner().equals(user)) {
            throw new UnauthorizedCalendarOperationException(
                    messageHelper.getMessage("Uzytkownik_nie_jest_wlascicielem_kalendarza", user.getUserName(), processCalendarEntity.getName())
            );
        }

        processCalendarEntity.setShareLinkId(null);
        dao.update(processCalendarEntity);
    }

    /**
     * Builds the search model from the calendar, merges criteria and then the optional user filter
     * into it, runs one search capped at 1000 rows and turns the rows into events. The cap applies
     * to search rows, not events, so rows beyond it are not seen.
     */
    @Override
    public List<ProcessCalendarEvent> getEventsForCalendarByInterval(Long calendarId, User user, @Nullable OffsetDateTime fromDateTime, @Nullable OffsetDateTime toDateTime, @Nullable SearchFormModelDto searchFormModelFromFilter, TimeZone timeZone) throws ProcessCalendarNotFoundException, ProcessEventsFetchException, ProcessEventsMappingException, UnauthorizedCalendarOperationException {
        final int MAX_FETCHED_EVENTS = 1000;
        ProcessCalendarEntity processCalendarEntity = getProcessCalendarEntity(calendarId, "shares", "criteria");

        if (!hasAccessToCalendar(processCalendarEntity, user)) {
            throw new UnauthorizedCalendarOperationException(
                    messageHelper.getMessage("Uzytkownik_nie_ma_uprawnien_do_kalendarza", user.getUserName(), processCalendarEntity.getName())
            );
        }

        // Fails early when the calendar's process definition is no longer loaded; the message uses
        // the translated calendar name.
        if (!calendarPackageHelper.isProcessLoaded(processCalendarEntity.getProcessDefId())) {
            throw new CalendarProcessNotFoundException(
                    messageHelper.getMessage("Proces_wykorzystany_w_kalendarzu_nie_jest_juz_dostepny",
                            processCalendarEntity.getProcessDefId(),
                            getCalendarTranslation(processCalendarEntity.getId(), TranslatedFieldType.NAME)
                    )
            );
        }

        ProcessCalendar calendar = calendarMapper.toProcessCalendar(processCalendarEntity);

        // Process fields and header fields decide which variables are fetched and shown; when both
        // are empty, default header fields are added to the header list.
        List<ProcessField> processFields = processFieldService.getProcessFields(calendar.getProcessDefId(), null);
        List<ProcessHeaderField> processHeaderFields = processHeaderFieldService.getProcessHeaderFields(calendar.getProcessDefId());
        addProcessHeaderFieldsForProcessDefId(calendar, processFields, processHeaderFields);

        SearchFormModelDto createdSearchFormModelDto = calendarHelper.createSearchFormModelForProcessCalendar(
                calendar,
                fromDateTime,
                toDateTime,
                processFields,
                processHeaderFields
        );

        // Criteria are merged into the variables without forcing their columns to show and without
        // exclusions; a criterion with a non-empty value replaces the generated variable of the
        // same id.
        if (!calendar.getCriteria().isEmpty()) {
            List<VariableSearchModelDto> createdVariables = new ArrayList<>(createdSearchFormModelDto.getProcessVariablesSearchModel().getVariables());
            List<VariableSearchModelDto> variablesFromCriteria = calendar.getCriteria().stream()
                    .map(calendarHelper::createProcessVariableSearchModelFromCriteria)
                    .toList();

            createdSearchFormModelDto.getProcessVariablesSearchModel().
                    setVariables(mergeAllVariables(createdVariables, variablesFromCriteria, false, List.of()));
        }

        // With a user filter, its variables are merged too, except those with the calendar's own
        // date variable ids, so a filter cannot replace the date-range conditions built from the
        // interval.
        if (searchFormModelFromFilter != null) {
            List<VariableSearchModelDto> createdVariables = new ArrayList<>(createdSearchFormModelDto.getProcessVariablesSearchModel().getVariables());
            List<VariableSearchModelDto> variablesFromFilter = searchFormModelFromFilter.getProcessVariablesSearchModel().getVariables();

            List<String> excludedVariableIds = Stream.of(
                            calendar.getVariableIdStartDateTime(),
                            calendar.getVariableIdEndDateTime()
                    )
                    .filter(StringUtils::isNotBlank)
                    .toList();

            createdSearchFormModelDto.getProcessVariablesSearchModel().
                    setVariables(mergeAllVariables(createdVariables, variablesFromFilter, true, excludedVariableIds));

            // The calendar's four date models are kept before the filter's detail models replace
            // them, because restoreCalendarHeaderDateVariables copies their ranges back
            // afterwards.
            ValueSearchModelDto calendarProcessCreatedDateModel = createdSearchFormModelDto.getProcessDetailsSearchModel().getCreatedDate();
            ValueSearchModelDto calendarProcessFinishedDateModel = createdSearchFormModelDto.getProcessDetailsSearchModel().getFinishedDate();
            ValueSearchModelDto calendarActivityCreatedDateModel = createdSearchFormModelDto.getActivityDetailsSearchModel().getCreatedDate();
            ValueSearchModelDto calendarActivityFinishedDateModel = createdSearchFormModelDto.getActivityDetailsSearchModel().getFinishedDate();

            createdSearchFormModelDto.setProcessDetailsSearchModel(searchFormModelFromFilter.getProcessDetailsSearchModel());
            createdSearchFormModelDto.setActivityDetailsSearchModel(searchFormModelFromFilter.getActivityDetailsSearchModel());

            restoreCalendarHeaderDateVariables(
                    calendar,
                    createdSearchFormModelDto,
                    calendarProcessCreatedDateModel,
                    calendarProcessFinishedDateModel,
                    calendarActivityCreatedDateModel,
                    calendarActivityFinishedDateModel
            );

            // Column visibility is reset on the filter's models so the search returns the columns
            // event building needs.
            applyDefaultVisibleFieldsToFilter(processHeaderFields, createdSearchFormModelDto, calendar);
        }

        List<AdvanceSearchResult> advanceSearchResults;
        // Any search failure is logged and rethrown as ProcessEventsFetchException; the calendar
        // is re-read through getCalendar to attach it to the exception.
        try {
            advanceSearchResults = advanceProcessSearchService
                    .search(createdSearchFormModelDto, user.getUserName(), 0, MAX_FETCHED_EVENTS, null, SortDirection.ASC, false).getData();
        } catch (Exception e) {
            log.info("Error on fetching events from process", e);

            throw new ProcessEventsFetchException(
                    messageHelper.getMessage("Blad_przy_pobieraniu_wydarzen_kalendarza_procesowego", calendar.getId(), calendar.getProcessDefId()),
                    getCalendar(calendarId, user)
            );
        }

        if (advanceSearchResults.isEmpty()) {
            return List.of();
        }

        // Rows are grouped by process id and, per process, only the row whose activity start date
        // is latest is kept; a row without that value counts as LocalDateTime.MIN and loses to any
        // dated row. Example: rows for one process with activities started at 09:00 and 11:00 keep
        // the 11:00 row. Each kept row becomes one or more events, and events with a missing end
        // or an end before the start are dropped.
        return advanceSearchResults.stream()
                .collect(groupingBy(AdvanceSearchResult::getProcessId)).values()
                .stream()
                .map(advanceSearchResult -> advanceSearchResult
                        .stream()
                        .max(comparing(result -> result.getAlVariables()
                                .stream()
                                .filter(element -> ACTIVITY_START_DATE.getValue()
                                        .equals(element.getName()))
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
     * Sets which detail columns the search returns. Process name and activity name, state,
     * performer and created date always show; the rest show when configured as a header field, or
     * when the calendar uses that date as its start or end variable.
     */
    private void applyDefaultVisibleFieldsToFilter(List<ProcessHeaderField> processHeaderFields, SearchFormModelDto createdSearchFormModelDto, ProcessCalendar calendar) {
        // A null header-field list is treated as empty, so only the always-on columns and the
        // calendar's date columns are shown.
        List<ProcessHeaderFieldType> processHeaderFieldTypes = Optional.ofNullable(processHeaderFields)
                .map(processHeaderField -> processHeaderField.stream()
                        .map(ProcessHeaderField::getType)
                        .toList()
                )
                .orElse(Collections.emptyList());

        createdSearchFormModelDto.getProcessDetailsSearchModel().getName().getExtraValueSearchModel().setShowColumn(true);
        createdSearchFormModelDto.getProcessDetailsSearchModel().getDescription().getExtraValueSearchModel().setShowColumn(processHeaderFieldTypes.contains(ProcessHeaderFieldType.PROCESS_DESCRIPTION));
        createdSearchFormModelDto.getProcessDetailsSearchModel().getInitiator().getExtraValueSearchModel().setShowColumn(processHeaderFieldTypes.contains(ProcessHeaderFieldType.PROCESS_INITIATOR));
        createdSearchFormModelDto.getProcessDetailsSearchModel().getState().getExtraValueSearchModel().setShowColumn(processHeaderFieldTypes.contains(ProcessHeaderFieldType.PROCESS_STATE));
        createdSearchFormModelDto.getProcessDetailsSearchModel().getCreatedDate().getExtraValueSearchModel()
                .setShowColumn(processHeaderFieldTypes.contains(ProcessHeaderFieldType.PROCESS_START_DATE) || isCalendarDateHeaderField(calendar, ProcessHeaderFieldType.PROCESS_START_DATE));
        createdSearchFormModelDto.getProcessDetailsSearchModel().getFinishedDate().getExtraValueSearchModel()
                .setShowColumn(processHeaderFieldTypes.contains(ProcessHeaderFieldType.PROCESS_FINISH_DATE) || isCalendarDateHeaderField(calendar, ProcessHeaderFieldType.PROCESS_FINISH_DATE));
        createdSearchFormModelDto.getProcessDetailsSearchModel().getDeadlineTimeDays().getExtraValueSearchModel().setShowColumn(processHeaderFieldTypes.contains(ProcessHeaderFieldType.PROCESS_DEADLINE));

        createdSearchFormModelDto.getActivityDetailsSearchModel().getName().getExtraValueSearchModel().setShowColumn(true);
        createdSearchFormModelDto.getActivityDetailsSearchModel().getState().getExtraValueSearchModel().setShowColumn(true);
        createdSearchFormModelDto.getActivityDetailsSearchModel().getPerformer().getExtraValueSearchModel().setShowColumn(true);
        createdSearchFormModelDto.getActivityDetailsSearchModel().getCreatedDate().getExtraValueSearchModel().setShowColumn(true);
        createdSearchFormModelDto.getActivityDetailsSearchModel().getFinishedDate().getExtraValueSearchModel().
                setShowColumn(isCalendarDateHeaderField(calendar, ProcessHeaderFieldType.ACTIVITY_FINISH_DATE));
    }

    /**
     * Copies only the from and to bounds of the calendar's own date models back onto the filter's
     * models, and only for dates the calendar uses as start or end variable. Other settings on the
     * filter's models stay as the filter set them.
     */
    private void restoreCalendarHeaderDateVariables(ProcessCalendar calendar,
                                                    SearchFormModelDto searchFormModelDto,
                                                    ValueSearchModelDto calendarProcessCreatedDateModel,
                                                    ValueSearchModelDto calendarProcessFinishedDateModel,
                                                    ValueSearchModelDto calendarActivityCreatedDateModel,
                                                    ValueSearchModelDto calendarActivityFinishedDateModel) {
        if (isCalendarDateHeaderField(calendar, ProcessHeaderFieldType.PROCESS_START_DATE)) {
            ValueSearchModelDto createdDate = searchFormModelDto.getProcessDetailsSearchModel().getCreatedDate();
            createdDate.setFrom(calendarProcessCreatedDateModel.getFrom());
            createdDate.setTo(calendarProcessCreatedDateModel.getTo());
        }
        if (isCalendarDateHeaderField(calendar, ProcessHeaderFieldType.PROCESS_FINISH_DATE)) {
            ValueSearchModelDto finishedDate = searchFormModelDto.getProcessDetailsSearchModel().getFinishedDate();
            finishedDate.setFrom(calendarProcessFinishedDateModel.getFrom());
            finishedDate.setTo(calendarProcessFinishedDateModel.getTo());
        }
        if (isCalendarDateHeaderField(calendar, ProcessHeaderFieldType.ACTIVITY_START_DATE)) {
            ValueSearchModelDto createdDate = searchFormModelDto.getActivityDetailsSearchModel().getCreatedDate();
            createdDate.setFrom(calendarActivityCreatedDateModel.getFrom());
            createdDate.setTo(calendarActivityCreatedDateModel.getTo());
        }
        if (isCalendarDateHeaderField(calendar, ProcessHeaderFieldType.ACTIVITY_FINISH_DATE)) {
            ValueSearchModelDto finishedDate = searchFormModelDto.getActivityDetailsSearchModel().getFinishedDate();
            finishedDate.setFrom(calendarActivityFinishedDateModel.getFrom());
            finishedDate.setTo(calendarActivityFinishedDateModel.getTo());
        }
    }

    /**
     * True when the header type's value equals the calendar's start or end variable id; header
     * dates are stored on the calendar under those values, not as process variable ids.
     */
    private boolean isCalendarDateHeaderField(ProcessCalendar calendar, ProcessHeaderFieldType headerFieldType) {
        String headerValue = headerFieldType.getValue();

        return headerValue.equals(calendar.getVariableIdStartDateTime()) || headerValue.equals(calendar.getVariableIdEndDateTime());
    }

    /**
     * Adds process name, activity name and activity user header fields when nothing is configured,
     * so events still carry some variables. The header list passed in must accept add; the same
     * list is later used for search columns and event variables.
     */
    private void addProcessHeaderFieldsForProcessDefId(ProcessCalendar calendar, List<ProcessField> processFields, List<ProcessHeaderField> processHeaderFields) {
        // When neither process fields nor header fields are configured, fall back to default header fields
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
     * Merges two lists of search variables by id. Filter variables in an excluded id are dropped
     * and duplicate filter ids are combined first. Generated variables not present in the filter
     * come first in their own order, then the filter variables; where both have an id,
     * mergeVariableValues picks one. Example: generated [A,B], filter [B',C] gives [A, B or B',
     * C].
     */
    private List<VariableSearchModelDto> mergeAllVariables(
            List<VariableSearchModelDto> createdVariables,
            List<VariableSearchModelDto> variablesFromFilter,
            boolean checkColumnVisibility,
            List<String> excludedVariableIdsFromFilter
    ) {
        if (CollectionUtils.isNotEmpty(excludedVariableIdsFromFilter)) {
            variablesFromFilter = variablesFromFilter.stream()
                    .filter(variableFromFilter -> excludedVariableIdsFromFilter.stream().noneMatch(id -> id.equals(variableFromFilter.getId())))
                    .toList();
        }

        // After this, filter ids are unique, but their order follows the HashMap built by
        // groupingBy rather than the input order.
        variablesFromFilter = mergeVariablesById(variablesFromFilter);

        // Duplicate ids keep the first entry instead of throwing, as toMap would without a merge
        // function.
        Map<String, VariableSearchModelDto> variablesFromFilterMap = variablesFromFilter.stream()
                .collect(Collectors.toMap(VariableSearchModelDto::getId, Function.identity(), (first, second) -> first));

        Map<String, VariableSearchModelDto> createdVariablesMap = createdVariables.stream()
                .collect(Collectors.toMap(VariableSearchModelDto::getId, Function.identity(), (first, second) -> first));

        List<VariableSearchModelDto> allVariables = new ArrayList<>();

        for (VariableSearchModelDto createdVariable : createdVariables) {
            if (variablesFromFilterMap.containsKey(createdVariable.getId())) {
                continue;
            }
            allVariables.add(createdVariable);
        }

        for (VariableSearchModelDto variableFromFilter : variablesFromFilter) {
            VariableSearchModelDto createdVariable = createdVariablesMap.get(variableFromFilter.getId());
            if (createdVariable != null) {
                VariableSearchModelDto mergedVariable = mergeVariableValues(createdVariable, variableFromFilter);
                // Variables coming from the user filter are always shown as columns when the
                // caller asks for it; criteria merges pass false.
                if (checkColumnVisibility) {
                    mergedVariable.getValue().getExtraValueSearchModel().setShowColumn(true);
                }

                allVariables.add(mergedVariable);
            } else {
                allVariables.add(variableFromFilter);
            }
        }

        return allVariables;
    }

    /**
     * Keeps the filter variable when it carries any value; when both its values array and its
     * single value are empty, returns a new variable with the criteria variable's id, name and
     * value, so an empty filter field does not wipe a criterion.
     */
    private VariableSearchModelDto mergeVariableValues(VariableSearchModelDto criteriaVariable, VariableSearchModelDto filterVariable) {
        ValueSearchModelDto filterValue = filterVariable.getValue();

        boolean isFilterEmpty = (filterValue.getValues() == null || filterValue.getValues().length == 0)
                && StringUtils.isEmpty(filterValue.getValue());

        if (isFilterEmpty) {
            VariableSearchModelDto result = new VariableSearchModelDto();
            result.setId(criteriaVariable.getId());
            result.setName(criteriaVariable.getName());
            result.setValue(criteriaVariable.getValue());

            return result;
        }

        return filterVariable;
    }

    /**
     * Combines variables that share an id into the first one of the group, collecting every values
     * entry and single value into a de-duplicated, first-seen-ordered values array. Example: X
     * with values ["a"] and X with value "b" and values ["a","c"] give X with values
     * ["a","b","c"]. The first variable's value object is modified in place.
     */
    private List<VariableSearchModelDto> mergeVariablesById(List<VariableSearchModelDto> variables) {
        Map<String, List<VariableSearchModelDto>> variablesGroupedById = variables.stream()
                .collect(groupingBy(VariableSearchModelDto::getId));

        List<VariableSearchModelDto> mergedVariables = new ArrayList<>();

        for (Map.Entry<String, List<VariableSearchModelDto>> entry : variablesGroupedById.entrySet()) {
            List<VariableSearchModelDto> variablesWithSameId = entry.getValue();

            if (variablesWithSameId.size() == 1) {
                mergedVariables.add(variablesWithSameId.get(0));
            } else {
                VariableSearchModelDto mergedVariable = variablesWithSameId.get(0);
                Set<String> mergedValues = new LinkedHashSet<>();

                for (VariableSearchModelDto variable : variablesWithSameId) {
                    ValueSearchModelDto value = variable.getValue();
                    if (value.getValues() != null && value.getValues().length > 0) {
                        mergedValues.addAll(Arrays.asList(value.getValues()));
                    }

                    if (StringUtils.isNotEmpty(value.getValue())) {
                        mergedValues.add(value.getValue());
                    }
                }

                mergedVariable.getValue().setValues(mergedValues.toArray(new String[0]));
                mergedVariables.add(mergedVariable);
            }
        }

        return mergedVariables;
    }

    /**
     * Convenience overload with no user filter and the UTC time zone, used by the share-link feed.
     */
    @Override
    public List<ProcessCalendarEvent> getEventsForCalendarByInterval(Long calendarId, User user, @Nullable OffsetDateTime fromDateTime, @Nullable OffsetDateTime toDateTime)
            throws ProcessCalendarNotFoundException, ResolvingProcessVariableTypeException, ProcessEventsFetchException, ProcessEventsMappingException, UnauthorizedCalendarOperationException {
        return getEventsForCalendarByInterval(calendarId, user, fromDateTime, toDateTime, null, TimeZone.getTimeZone("UTC"));
    }

    @Override
    public List<ProcessCalendarTranslation> getProcessCalendarTranslationsForLocale(Locale locale, String... joins) {
        return processCalendarTranslationDao.findByLocale(locale, joins);
    }

    /**
     * Changes only the stored text of an existing translation; a missing id raises
     * ServiceException.
     */
    @Override
    public void updateProcessCalendarTranslation(Long id, String newValue) {
        ProcessCalendarTranslation processCalendarTranslation = getProcessCalendarTranslationEntity(id);
        processCalendarTranslation.setValue(newValue);

        processCalendarTranslationDao.update(processCalendarTranslation);
    }

    @Override
    public void deleteProcessCalendarTranslation(Long id) {
        ProcessCalendarTranslation processCalendarTranslation = getProcessCalendarTranslationEntity(id);
        processCalendarTranslationDao.delete(processCalendarTranslation);
    }

    /**
     * Links the translation to the calendar with the given id only when it has no calendar yet, so
     * an already set entity takes precedence over processCalendarId. It is then validated and
     * saved, and the saved id is returned.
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
     * Deletes the translations one by one as returned for the locale.
     */
    @Override
    public void deleteProcessCalendarTranslationsForLocale(Locale locale) {
        processCalendarTranslationDao.findByLocale(locale)
                .forEach(processCalendarTranslationDao::delete);
    }

    /**
     * Uses the locale bound to the current thread through Spring's LocaleContextHolder.
     */
    @Override
    public String getCalendarTranslation(Long entityId, TranslatedFieldType fieldType) {
        return getCalendarTranslation(entityId, fieldType, LocaleContextHolder.getLocale());
    }

    /**
     * The DAO lookup is handed to the cache as a supplier, so the cache decides when it is called;
     * results are keyed by locale, calendar id and field type.
     */
    @Override
    public String getCalendarTranslation(Long entityId, TranslatedFieldType fieldType, Locale locale) {
        return configElementTranslationsCache.getTranslation(
                locale,
                TranslatedConfigElementType.PROCESS_CALENDAR,
                entityId,
                fieldType,
                () -> processCalendarTranslationDao.getProcessCalendarTranslation(entityId, fieldType, locale)
        );
    }

    /**
     * Creates a new process whose start and end variables hold the event's dates. The user must be
     * owner or have access, and must also hold the right to create this process. The process is
     * started in a workflow transaction and the result carries the new process id and, if any, the
     * first activity assigned to the user.
     */
    @Override
    @Transactional
    public CreateProcessResult createProcessCalendarEvent(long calendarId, User user, CreateProcessCalendarEvent createProcessCalendarEvent) throws ProcessCalendarNotFoundException,
            UnauthorizedCalendarOperationException, IllegalArgumentException {
        ProcessCalendarEntity processCalendarEntity = getProcessCalendarEntity(calendarId, "shares");

        if (!processCalendarEntity.getOwner().equals(user) && !hasAccessToCalendar(processCalendarEntity, user)) {
            throw new UnauthorizedCalendarOperationException(
                    messageHelper.getMessage("Uzytkownik_nie_ma_uprawnien_do_kalendarza", user.getUserName(), processCalendarEntity.getName())
            );
        }

        // Creation rights are checked for the acting user, unlike calendar validation, which
        // checks the owner.
        if (!processRightService.hasRightsToCreateProcess(user.getUserName(), processCalendarEntity.getProcessDefId())) {
            throw new UnauthorizedProcessException(
                    messageHelper.getMessage("Brak_uprawnien_aby_utworzyc_proces"),
                    calendarMapper.toProcessCalendar(processCalendarEntity)
            );
        }

        ProcessCalendar processCalendar = calendarMapper.toProcessCalendar(processCalendarEntity);

        // Dates are validated against the calendar's settings before anything is built or started.
        eventValidator.validateProcessCalendarEventDates(
                processCalendar,
                createProcessCalendarEvent.startDateTime(),
                createProcessCalendarEvent.endDateTime(),
                createProcessCalendarEvent.allDay()
        );

        ProcessBuilderDefinition definition = buildProcessDefinition(user, createProcessCalendarEvent, processCalendar);

        String processId = transactionWrapper.doInSharkTransaction(transaction -> processService.createProcess(definition));

        CreateProcessResult createProcessResult = new CreateProcessResult(processId);
        // Only the first activity returned for the user is kept; when none is assigned to them,
        // the activity id stays null.
        String activityId = activityFinder
                .findActivitiesAssignedToUserFromProcess(user.getUserName(), processId)
                .stream()
                .findFirst()
                .map(Activity::getActivityId)
                .orElse(null);
        createProcessResult.setActivityId(activityId);

        return createProcessResult;
    }

    /**
     * The XPDL package is looked up from the process definition id; its id and the typed variable
     * context go into the definition, and the process is set to start automatically with the user
     * as creator.
     */
    private ProcessBuilderDefinition buildProcessDefinition(User user, CreateProcessCalendarEvent createProcessCalendarEvent, ProcessCalendar processCalendar) {
        Package xpdlPackage = XpdlPackageManager.getInstance().getPackageByProcessDefinitionId(processCalendar.getProcessDefId());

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
     * Builds the initial variables from the event dates. Dates bound to header fields are skipped,
     * because they are not process variables. Values are first written as strings in yyyy-MM-dd
     * HH:mm:ss, so 14:30 becomes "... 14:30:00", then replaced by the typed value produced by the
     * variable factory for that id.
     */
    private Map<String, Object> buildProcessContext(Package xpdlPackage, ProcessCalendar processCalendar, CreateProcessCalendarEvent createProcessCalendarEvent) {
        Map<String, Object> processContext = new HashMap<>();

        if (isNotProcessHeaderVariable(processCalendar.getVariableIdStartDateTime())) {
            String startDateTime = processCalendarDateConverter.toLocalDateTime(createProcessCalendarEvent.startDateTime(), createProcessCalendarEvent.allDay())
                    .format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
            processContext.put(processCalendar.getVariableIdStartDateTime(), startDateTime);
        }

        // An end value is written only when the calendar has an end variable and the request gives
        // an end date; duration calendars only write the start.
        if (isNotProcessHeaderVariable(processCalendar.getVariableIdEndDateTime()) && StringUtils.isNotBlank(createProcessCalendarEvent.endDateTime())) {
            String endDateTime = processCalendarDateConverter.toLocalDateTime(createProcessCalendarEvent.endDateTime(), createProcessCalendarEvent.allDay())
                    .format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
            processContext.put(processCalendar.getVariableIdEndDateTime(), endDateTime);
        }

        Map<String, Variable> variables = variableFactory.createVariables(xpdlPackage, processCalendar.getProcessDefId(), null, processContext, false);
        // Putting to an existing key during keySet iteration changes no structure, so the loop can
        // replace values in place.
        processContext.keySet().forEach(variableId -> {
            Variable variable = variables.get(variableId);
            processContext.put(variable.getId(), variable.getValueAsBasicType());
        });

        return processContext;
    }

    /**
     * True for a non-blank id that is not one of the header ids the validator accepts, meaning the
     * id names a real process variable.
     */
    private boolean isNotProcessHeaderVariable(String variableId) {
        return StringUtils.isNotBlank(variableId)
                && !ProcessDateVariableValidator.VALID_HEADER_IDS.contains(variableId);
    }

    /**
     * Writes new dates to an existing event's activity. The user must be owner or be shared the
     * calendar directly or through a group; calendar-set membership is not consulted here. The
     * user must also be among the activity's assignees, compared case-insensitively. A blank
     * action name only saves the context; any other name accepts the activity.
     */
    @Override
    public void updateProcessCalendarEvent(long calendarId, User user, ModifyProcessCalendarEvent modifyProcessCalendarEvent) throws ProcessCalendarNotFoundException,
            UnauthorizedCalendarOperationException, IllegalArgumentException, ValidationException {
        ProcessCalendarEntity processCalendarEntity = getProcessCalendarEntity(calendarId, "shares");
        boolean isCalendarSharedToUser = processCalendarEntity.getShares().stream().anyMatch(share -> user.equals(share.getUser()) || user.getGroups().contains(share.getGroup()));

        if (!processCalendarEntity.getOwner().equals(user) && !isCalendarSharedToUser) {
            throw new UnauthorizedCalendarOperationException(
                    messageHelper.getMessage("Uzytkownik_nie_ma_uprawnien_do_kalendarza", user.getUserName(), processCalendarEntity.getName())
            );
        }

        List<String> activityAssignments = activityService.getAssignments(modifyProcessCalendarEvent.processId(), modifyProcessCalendarEvent.activityId());

        if (activityAssignments.stream().noneMatch(assignment -> assignment.equalsIgnoreCase(user.getUserName()))) {
            throw new UnauthorizedEventOperationException(messageHelper.getMessage("activity.action.error.forbidden.message"));
        }

        ProcessCalendar processCalendar = calendarMapper.toProcessCalendar(processCalendarEntity);

        eventValidator.validateProcessCalendarEventDates(
                processCalendar,
                modifyProcessCalendarEvent.startDateTime(),
                modifyProcessCalendarEvent.endDateTime(),
                modifyProcessCalendarEvent.allDay()
        );

        Map<String, Object> activityContext = buildActivityContext(modifyProcessCalendarEvent, processCalendar);

        if (StringUtils.isBlank(modifyProcessCalendarEvent.actionName())) {
            updateActivityContext(modifyProcessCalendarEvent.processId(), modifyProcessCalendarEvent.activityId(), activityContext);
        } else {
            acceptActivity(user, modifyProcessCalendarEvent, activityContext);
        }
    }

    /**
     * Starts from the activity's current context. With an explicit context in the request, only
     * its keys are converted and written over it, and the event's start and end are not written.
     * Otherwise the calendar's date variables are set from the event, and every key of the context
     * is converted to its typed value.
     */
    private Map<String, Object> buildActivityContext(ModifyProcessCalendarEvent modifyProcessCalendarEvent, ProcessCalendar processCalendar) {
        Map<String, Object> activityContext = activityService.getActivityContext(
                modifyProcessCalendarEvent.processId(),
                modifyProcessCalendarEvent.activityId()
        );

        if (modifyProcessCalendarEvent.context() != null) {

            Map<String, Variable> variables = variableFactory.createVariables(
                    modifyProcessCalendarEvent.processId(),
                    modifyProcessCalendarEvent.activityId(),
                    modifyProcessCalendarEvent.context(),
                    false
            );
            // Each request key must match a variable returned by the factory, since its id and
            // typed value are read from it.
            modifyProcessCalendarEvent.context().keySet().forEach(variableId -> {
                Variable variable = variables.get(variableId);
                activityContext.put(variable.getId(), variable.getValueAsBasicType());
            });
        } else {
            if (isNotProcessHeaderVariable(processCalendar.getVariableIdStartDateTime())) {
                String startDateTime = processCalendarDateConverter.toLocalDateTime(
                        modifyProcessCalendarEvent.startDateTime(),
                        modifyProcessCalendarEvent.allDay()
                ).format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));

                activityContext.put(processCalendar.getVariableIdStartDateTime(), startDateTime);
            }

            if (isNotProcessHeaderVariable(processCalendar.getVariableIdEndDateTime()) &&
                    StringUtils.isNotBlank(modifyProcessCalendarEvent.endDateTime())) {

                String endDateTime = processCalendarDateConverter.toLocalDateTime(modifyProcessCalendarEvent.endDateTime(), modifyProcessCalendarEvent.allDay())
                        .format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));

                activityContext.put(processCalendar.getVariableIdEndDateTime(), endDateTime);
            }

            // Here the whole context, not just the dates, is passed through the factory, so every
            // existing value is rewritten as its typed form.
            Map<String, Variable> variables = variableFactory.createVariables(
                    modifyProcessCalendarEvent.processId(),
                    modifyProcessCalendarEvent.activityId(),
                    activityContext,
                    false
            );
            activityContext.keySet().forEach(variableId -> {
                Variable variable = variables.get(variableId);
                activityContext.put(variable.getId(), variable.getValueAsBasicType());
            });
        }

        return activityContext;
    }

    /**
     * The "default-button" action is sent as an empty name. Acceptance happens only when the
     * activity is open; otherwise the call returns with nothing changed. Ownership checks are
     * skipped because assignment was already checked by the caller.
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

                if (cause instanceof ValidationException v) {
                    throw v;
                } else {
                    throw e;
                }
            }
        }
    }

    /**
     * Writes the same map to the activity and then to the process context.
     */
    private void updateActivityContext(String processId, String activityId, Map<String, Object> activityContext) {
        activityService.setActivityContext(processId, activityId, activityContext);
        processService.setProcessContext(processId, activityContext);
    }

    /**
     * Follows getCause to the innermost throwable; with no cause it returns the argument itself.
     */
    private Throwable rootCause(Throwable throwable) {
        Throwable cause = throwable;

        while (cause.getCause() != null) {
            cause = cause.getCause();
        }

        return cause;
    }

    private ProcessCalendarTranslation getProcessCalendarTranslationEntity(Long id) {
        return Optional.ofNullable(processCalendarTranslationDao.get(id))
                .orElseThrow(() -> new ServiceException(
                        messageHelper.getMessage("Tlumaczenie_kalendarza_procesowego_nie_istnieje", id)
                ));
    }

    /**
     * Requires both the calendar and the field type, and rejects a translation the DAO reports as
     * already existing.
     */
    private void validateProcessCalendarTranslation(ProcessCalendarTranslation processCalendarTranslation) {
        if (processCalendarTranslation.getTranslatedEntity() == null || processCalendarTranslation.getTranslatedFieldType() == null) {
            throw new ServiceException(
                    messageHelper.getMessage("Jedno_z_wymaganych_pol_jest_puste")
            );
        }

        if (processCalendarTranslationDao.translationExists(processCalendarTranslation)) {
            throw new ServiceException(
                    messageHelper.getMessage(
                            "Tlumaczenie_dla_kalendarza_procesowego_juz_istnieje",
                            processCalendarTranslation.getTranslatedEntity().getId()
                    )
            );
        }
    }

    /**
     * Turns one search row into events. All-day calendars always parse in UTC regardless of the
     * requested zone. Without an end variable, the start variable is also read as the end, and
     * createEvent then adds the duration. Table variables yield one event per array position,
     * others a single event.
     */
    private Stream<ProcessCalendarEvent> getEventsFromSearchResult(AdvanceSearchResult searchResult,
                                                                   ProcessCalendar calendar,
                                                                   List<ProcessField> processFields,
                                                                   List<ProcessHeaderField> processHeaderFields,
                                                                   TimeZone timeZone) {
        if (calendar.isAllDay()) {
            timeZone = TimeZone.getTimeZone(ZoneOffset.UTC);
        }

        // Metadata is built once per row and shared by every event from that row.
        EventMetadata metadata = buildEventMetadata(searchResult, calendar, processFields, processHeaderFields);

        AdvanceVariable startDateVariable = getDateVariable(searchResult, calendar.getVariableIdStartDateTime(), calendar);

        String endDateVariableId = StringUtils.isNotBlank(calendar.getVariableIdEndDateTime()) ?
                calendar.getVariableIdEndDateTime() :
                calendar.getVariableIdStartDateTime();

        AdvanceVariable endDateVariable = getDateVariable(searchResult, endDateVariableId, calendar);

        if (startDateVariable.isTableVariable()) {
            return createEventsFromArrays(startDateVariable.getValue(), endDateVariable.getValue(), calendar, metadata, timeZone);
        } else {
            return createSingleEvent(startDateVariable.getValue(), endDateVariable.getValue(), calendar, metadata, timeZone);
        }
    }

    /**
     * Collects the row's variables, performer user names and titles. Month, week and day titles
     * fall back to the main title when their template is blank. The translated calendar name is
     * passed to the templates.
     */
    private EventMetadata buildEventMetadata(AdvanceSearchResult searchResult,
                                             ProcessCalendar calendar,
                                             List<ProcessField> processFields,
                                             List<ProcessHeaderField> processHeaderFields) {
        List<CalendarVariable> variables = getEventVariables(searchResult, processFields, processHeaderFields);
        List<String> performersIds = searchResult.getPerformers().stream()
                .map(performer -> performer.getUserName())
                .toList();
        String translatedCalendarName = getCalendarTranslation(calendar.getId(), TranslatedFieldType.NAME);

        String title = calendarHelper.buildEventNameFromTemplate(
                calendar.getNameTemplate(),
                searchResult,
                translatedCalendarName
        );

        String titleMonth = StringUtils.isNotBlank(calendar.getNameTemplateMonth())
                ? calendarHelper.buildEventNameFromTemplate(calendar.getNameTemplateMonth(), searchResult, translatedCalendarName)
                : title;

        String titleWeek = StringUtils.isNotBlank(calendar.getNameTemplateWeek())
                ? calendarHelper.buildEventNameFromTemplate(calendar.getNameTemplateWeek(), searchResult, translatedCalendarName)
                : title;

        String titleDay = StringUtils.isNotBlank(calendar.getNameTemplateDay())
                ? calendarHelper.buildEventNameFromTemplate(calendar.getNameTemplateDay(), searchResult, translatedCalendarName)
                : title;

        ActivityState activityState = getActivityState(searchResult);

        return new EventMetadata(variables, performersIds, title, titleMonth, titleWeek, titleDay, activityState, searchResult);
    }

    /**
     * Process-field variables come first, then header-field variables. Variables without a name
     * get a translation for the process definition, or their id when none exists; the variables
     * are modified in place.
     */
    private List<CalendarVariable> getEventVariables(AdvanceSearchResult searchResult,
                                                     List<ProcessField> processFields,
                                                     List<ProcessHeaderField> processHeaderFields) {
        List<CalendarVariable> variablesFromProcessFields = getCalendarVariablesFromProcessFields(searchResult, processFields);
        List<CalendarVariable> variableFromProcessHeaderFields = getCalendarVariablesFromProcessHeaderFields(searchResult, processHeaderFields);

        List<CalendarVariable> variables = Stream.concat(
                variablesFromProcessFields.stream(),
                variableFromProcessHeaderFields.stream()
        ).toList();

        Map<String, String> variableTranslations = calendarVariableTranslationService
                .getVariableTranslation(variables, searchResult.getProcessDefinitionId());

        variables.stream()
                .filter(variable -> StringUtils.isBlank(variable.getName()))
                .forEach(variable -> variable.setName(variableTranslations.getOrDefault(variable.getId(), variable.getId())));

        return variables;
    }

    /**
     * Reads the activity state column from the row; when absent, null is passed on to
     * ActivityState.getState.
     */
    private ActivityState getActivityState(AdvanceSearchResult searchResult) {
        String activityState = searchResult.getAlVariables()
                .stream()
                .filter(resultVariable -> resultVariable.getName().equals(ACTIVITY_STATE.getValue()))
                .findFirst()
                .map(AdvanceVariable::getValue)
                .orElse(null);

        return ActivityState.getState(activityState);
    }

    /**
     * Returns the row's variable with the given id. A row without it throws
     * ProcessEventsMappingException, which ends the whole event stream, not just this row.
     */
    private AdvanceVariable getDateVariable(AdvanceSearchResult searchResult, String variableId, ProcessCalendar calendar) {
        return searchResult.getAlVariables().stream()
                .filter(variable -> variable.getName().equals(variableId))
                .findFirst()
                .orElseThrow(() -> new ProcessEventsMappingException(
                        messageHelper.getMessage(
                                "Blad_przy_przetwarzaniu_wydarzen_kalendarza_procesowego",
                                calendar.getId(),
                                calendar.getProcessDefId()
                        ),
                        calendar
                ));
    }

    /**
     * Splits both values on ";" and pairs them by position. Example: start "s1;s2" and end "e1;e2"
     * give two events; start "s1;s2" with end "e1" gives none.
     */
    private Stream<ProcessCalendarEvent> createEventsFromArrays(
            String startDatesStr,
            String endDatesStr,
            ProcessCalendar calendar,
            EventMetadata metadata,
            TimeZone timeZone
    ) {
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

    private Stream<ProcessCalendarEvent> createSingleEvent(
            String startDate,
            String endDate,
            ProcessCalendar calendar,
            EventMetadata metadata,
            TimeZone timeZone
    ) {
        return Stream.of(createEvent(startDate, endDate, calendar, metadata, timeZone));
    }

    /**
     * Parses both strings in the given zone. When the calendar has a duration, the minutes from
     * the duration resolver are added to the end, which in duration mode is the start value.
     * Example: start 10:00 with a resolved 90 minutes gives an end of 11:30.
     */
    private ProcessCalendarEvent createEvent(
            String startDate,
            String endDate,
            ProcessCalendar calendar,
            EventMetadata metadata,
            TimeZone timeZone
    ) {
        LocalDateTime startDateTimeUTC = calendarHelper.getLocalDateTimeFromString(startDate, timeZone);
        LocalDateTime endDateTimeUTC = calendarHelper.getLocalDateTimeFromString(endDate, timeZone);

        if (calendar.getDurationMinutes() != null && endDateTimeUTC != null) {
            long durationMinutes = eventDurationResolver.resolveCalendarDurationMinutes(calendar);

            endDateTimeUTC = endDateTimeUTC.plusMinutes(durationMinutes);
        }

        // The description is rendered per event from the same row, so events from one table row
        // share the same description.
        return ProcessCalendarEvent.builder()
                .calendar(calendar)
                .title(metadata.title())
                .titleMonth(metadata.titleMonth())
                .titleWeek(metadata.titleWeek())
                .titleDay(metadata.titleDay())
                .description(calendarHelper.buildEventDescriptionFromTemplate(
                        calendar.getDescriptionTemplate(),
                        metadata.searchResult()
                ))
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
     * Keeps events with both ends parsed and the start not after the end; equal start and end are
     * allowed.
     */
    private boolean isValidEvent(ProcessCalendarEvent processCalendarEvent) {
        return processCalendarEvent.getStartDateTimeUTC() != null &&
                processCalendarEvent.getEndDateTimeUTC() != null &&
                (processCalendarEvent.getStartDateTimeUTC().isBefore(processCalendarEvent.getEndDateTimeUTC()) ||
                        processCalendarEvent.getStartDateTimeUTC().isEqual(processCalendarEvent.getEndDateTimeUTC()));
    }

    /**
     * For each configured process field, takes the first row variable with that id, in field
     * order; fields without a matching variable are skipped.
     */
    private List<CalendarVariable> getCalendarVariablesFromProcessFields(AdvanceSearchResult searchResult, List<ProcessField> processFields) {
        return processFields.stream()
                .map(processField -> searchResult.getAlVariables().stream()
                        .filter(advanceVariable -> advanceVariable.getName().equals(processField.getVariableId()))
                        .findFirst()
                        .orElse(null))
                .filter(Objects::nonNull)
                .map(CalendarVariable::new)
                .toList();
    }

    /**
     * Same as above, matching header fields by their type's value instead of a variable id.
     */
    private List<CalendarVariable> getCalendarVariablesFromProcessHeaderFields(AdvanceSearchResult searchResult, List<ProcessHeaderField> processHeaderFields) {
        return processHeaderFields.stream()
                .map(processHeaderField -> searchResult.getAlVariables().stream()
                        .filter(advanceVariable -> advanceVariable.getName().equals(processHeaderField.getType().getValue()))
                        .findFirst()
                        .orElse(null))
                .filter(Objects::nonNull)
                .map(CalendarVariable::new)
                .toList();
    }

    /**
     * Grants access to the owner, to a user shared the calendar directly or through one of their
     * groups, and finally to a user who has it in a calendar set. Shares must be loadable from the
     * entity, which is why some callers join them.
     */
    private boolean hasAccessToCalendar(ProcessCalendarEntity calendar, User user) {
        if (calendar.getOwner().equals(user)) {
            return true;
        }

        boolean isCalendarSharedToUser = calendar.getShares().stream().anyMatch(share ->
                user.equals(share.getUser()) || user.getGroups().contains(share.getGroup())
        );

        if (isCalendarSharedToUser) {
            return true;
        }

        CalendarId calendarId = new CalendarId(calendar.getId(), calendarType());

        return calendarSetService.hasCalendarSetWithCalendar(calendarId, user);
    }

    /**
     * Per-row data used by every event built from one search row.
     */
    private record EventMetadata(List<CalendarVariable> variables,
                                 List<String> performersIds,
                                 String title,
                                 String titleMonth,
                                 String titleWeek,
                                 String titleDay,
                                 ActivityState activityState,
                                 AdvanceSearchResult searchResult) {
    }

    /**
     * Result of the criteria comparison: entities to insert, with cleared ids, and stored entities
     * to delete.
     */
    private record ProcessCalendarCriteriaUpdateInfo(Set<ProcessCalendarCriteriaEntity> criteriaToAdd,
                                                     Set<ProcessCalendarCriteriaEntity> criteriaToRemove) {
    }
}
