/*
 * Stores calendars built on saved search views, checks who may read or change them, and turns the
 * view's search results into calendar events and iCal feeds. Create and update validate the
 * calendar's own fields first, then the view and the owner's rights to it, and only then save.
 * Reading events loads the entity with its shares and checks access. It then builds a search form
 * model and narrows its date filters to the requested window. It runs the view search sorted by
 * the start variable and maps each row to an event, dropping rows whose dates do not form a valid
 * interval. The same service also manages per-calendar translations, which it reads through a
 * shared cache and invalidates on update and delete.
 */
package com.valdador.pwfl.calendar.view;

import com.talrarex.database.AdvanceSearchVariableTable;
import com.talrarex.database.UserSearchViewTable;
import com.talrarex.util.AdvanceSearchResult;
import com.valdador.pwfl.administration.processHeaderField.ProcessHeaderFieldType;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.calendar.Calendar;
import com.valdador.pwfl.calendar.CalendarType;
import com.valdador.pwfl.calendar.CalendarVariable;
import com.valdador.pwfl.calendar.ViewCalendar;
import com.valdador.pwfl.calendar.calendarSet.CalendarSetService;
import com.valdador.pwfl.calendar.calendarSet.domain.CalendarId;
import com.valdador.pwfl.calendar.event.ViewCalendarEvent;
import com.valdador.pwfl.calendar.exception.EmptyPropertyCalendarException;
import com.valdador.pwfl.calendar.exception.IllegalArgumentCalendarException;
import com.valdador.pwfl.calendar.exception.InvalidViewDateVariableException;
import com.valdador.pwfl.calendar.exception.ResolvingViewVariableTypeException;
import com.valdador.pwfl.calendar.exception.UnauthorizedCalendarOperationException;
import com.valdador.pwfl.calendar.exception.UnauthorizedViewException;
import com.valdador.pwfl.calendar.exception.ViewCalendarNotFoundException;
import com.valdador.pwfl.calendar.exception.ViewEventsFetchException;
import com.valdador.pwfl.calendar.exception.ViewEventsMappingException;
import com.valdador.pwfl.calendar.exception.ViewNoPermissionException;
import com.valdador.pwfl.calendar.exception.ViewNotFoundException;
import com.valdador.pwfl.calendar.support.CalendarHelper;
import com.valdador.pwfl.calendar.support.EventDurationResolver;
import com.valdador.pwfl.calendar.support.IcalCalendarBuilder;
import com.valdador.pwfl.calendar.view.api.ViewCalendarService;
import com.valdador.pwfl.i18n.MessageHelperBean;
import com.valdador.pwfl.search.AdvanceProcessSearchDBHelper;
import com.valdador.pwfl.search.AdvanceProcessSearchService;
import com.valdador.pwfl.search.SortDirection;
import com.valdador.pwfl.search.ViewVariablesToSearchModelMapper;
import com.valdador.pwfl.translation.ConfigElementTranslationsCache;
import com.valdador.pwfl.translation.TranslatedConfigElementType;
import com.valdador.pwfl.translation.configElements.TranslatedFieldType;
import com.valdador.pwfl.util.EditableServiceImpl;
import com.valdador.pwfl.util.ShaKey;
import com.valdador.pwfl.util.exception.EmptyPropertyException;
import com.valdador.pwfl.util.exception.ServiceException;
import com.valdador.pwfl.view.ViewService;
import com.valdador.pwfl.view.dao.userSearchViewTable.UserSearchViewTableDao;
import com.valdador.pwfl.view.dto.ViewDto;
import com.valdador.pwfl.view.service.viewRights.ViewRightsService;
import com.valdador.pwfl.web.search.model.SearchFormModelDto;
import com.valdador.pwfl.web.search.model.ValueSearchModelDto;
import com.valdador.pwfl.web.search.model.VariableSearchModelDto;
import com.valdador.pwfl.workflow.view.ViewResultAction;

import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.TimeZone;
import java.util.UUID;

import javax.annotation.Nullable;
import javax.naming.NoPermissionException;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Slf4j
@Transactional
@Service
@AllArgsConstructor(onConstructor = @__(@Autowired))
class ViewCalendarServiceImpl extends EditableServiceImpl<ViewCalendarEntity, Long, ViewCalendarEntityDao>
        implements ViewCalendarService {

    private final ViewCalendarMapper calendarMapper;
    private final ViewService viewService;
    /**
     * Returns the persistent view table that the calendar entity points to, while viewService
     * returns the DTO used for validation and searching.
     */
    private final UserSearchViewTableDao viewDao;
    private final ViewRightsService viewRightsService;
    private final ViewDateVariableValidator viewDateVariableValidator;
    private final IcalCalendarBuilder icalCalendarBuilder;
    private final AdvanceProcessSearchService advanceProcessSearchService;
    private final AdvanceProcessSearchDBHelper advanceProcessSearchDBHelper;
    private final ViewVariablesToSearchModelMapper viewVariablesToSearchModelMapper;
    private final MessageHelperBean messageHelper;
    private final ViewCalendarTranslationDao viewCalendarTranslationDao;
    private final ConfigElementTranslationsCache configElementTranslationsCache;
    private final CalendarHelper calendarHelper;
    private final EventDurationResolver eventDurationResolver;
    /**
     * Turns process and activity ids into the keys placed on each event.
     */
    private final ShaKey shaKey;
    /**
     * Used both to remove a deleted calendar from every set and to grant access through a calendar
     * set the user has.
     */
    private final CalendarSetService calendarSetService;

    /**
     * The dao lives in EditableServiceImpl and is not part of the generated constructor, so it is
     * injected here through a setter.
     */
    @Autowired
    public void setDao(ViewCalendarEntityDao dao) {
        this.dao = dao;
    }

    @Override
    public CalendarType calendarType() {
        return CalendarType.VIEW;
    }

    /**
     * Maps every entity that dao.findByUser returns for this user into a ViewCalendar.
     */
    @Override
    public List<ViewCalendar> getCalendars(User user) {
        return dao.findByUser(user)
                .stream()
                .map(calendarMapper::toViewCalendar)
                .toList();
    }

    /**
     * Plain lookup by id that turns a null result into ViewCalendarNotFoundException, so callers
     * never see null.
     */
    private ViewCalendarEntity getViewCalendarEntity(Long id) {
        return Optional.ofNullable(dao.get(id))
                .orElseThrow(() -> new ViewCalendarNotFoundException(messageHelper.getMessage("Kalendarz_o_podanym_id_nie_istnieje", id)));
    }

    /**
     * Same lookup, but passes join names to the dao so the named associations are loaded with the
     * entity. The events path asks for "shares" here.
     */
    private ViewCalendarEntity getViewCalendarEntity(Long id, String... joins) {
        return Optional.ofNullable(dao.get(id, joins))
                .orElseThrow(() -> new ViewCalendarNotFoundException(messageHelper.getMessage("Kalendarz_o_podanym_id_nie_istnieje", id)));
    }

    /**
     * Access follows hasAccessToCalendar: owner, direct or group share, or a calendar set.
     */
    @Override
    public ViewCalendar getCalendar(Long id, User user) throws ViewCalendarNotFoundException, UnauthorizedCalendarOperationException {
        ViewCalendarEntity viewCalendarEntity = getViewCalendarEntity(id);
        if (!hasAccessToCalendar(viewCalendarEntity, user))
            throw new UnauthorizedCalendarOperationException(messageHelper.getMessage("Uzytkownik_nie_ma_uprawnien_do_kalendarza", user.getUserName(), viewCalendarEntity.getName()));

        return calendarMapper.toViewCalendar(viewCalendarEntity);
    }

    @Override
    public ViewCalendar createCalendar(Calendar calendar)
            throws EmptyPropertyException, IllegalArgumentException, ViewNotFoundException, InvalidViewDateVariableException {
        ViewCalendar viewCalendar = (ViewCalendar) calendar;
        validateCalendar(viewCalendar);
        ViewDto view = viewService.getView(viewCalendar.getView().getId());
        validateView(viewCalendar, view);
        UserSearchViewTable viewTable = viewDao.get(viewCalendar.getView().getId());
        ViewCalendarEntity entity = calendarMapper.toViewCalendarEntity(viewCalendar, viewTable);
        dao.save(entity);
        return calendarMapper.toViewCalendar(entity);
    }

    @Override
    public ViewCalendar updateCalendar(long id, Calendar calendar)
            throws ViewCalendarNotFoundException, UnauthorizedCalendarOperationException, EmptyPropertyException, IllegalArgumentException, ViewNotFoundException, InvalidViewDateVariableException {
        ViewCalendar viewCalendar = (ViewCalendar) calendar;
        ViewCalendarEntity viewCalendarEntity = getViewCalendarEntity(id);
        if (!viewCalendarEntity.getOwner().equals(viewCalendar.getOwner())) {
            throw new UnauthorizedCalendarOperationException(messageHelper.getMessage("Uzytkownik_nie_jest_wlascicielem_kalendarza", viewCalendar.getOwner().getUserName(), viewCalendarEntity.getName()));
        }

        // Passing the stored entity lets the duplicate-name check skip the calendar's own current
        // name.
        validateCalendar(viewCalendar, viewCalendarEntity);
        ViewDto view = viewService.getView(viewCalendar.getView().getId());
        validateView(viewCalendar, view);
        UserSearchViewTable viewTable = viewDao.get(viewCalendar.getView().getId());
        // Stored trimmed, matching the trimmed form used by the duplicate-name check.
        viewCalendarEntity.setName(viewCalendar.getName().trim());
        viewCalendarEntity.setView(viewTable);
        viewCalendarEntity.setVariableIdStartDateTime(viewCalendar.getVariableIdStartDateTime());
        viewCalendarEntity.setVariableIdEndDateTime(viewCalendar.getVariableIdEndDateTime());
        viewCalendarEntity.setDurationMinutes(viewCalendar.getDurationMinutes());
        viewCalendarEntity.setAllDay(viewCalendar.isAllDay());
        viewCalendarEntity.setNameTemplate(viewCalendar.getNameTemplate());
        viewCalendarEntity.setNameTemplateMonth(viewCalendar.getNameTemplateMonth());
        viewCalendarEntity.setNameTemplateWeek(viewCalendar.getNameTemplateWeek());
        viewCalendarEntity.setNameTemplateDay(viewCalendar.getNameTemplateDay());
        viewCalendarEntity.setDescriptionTemplate(viewCalendar.getDescriptionTemplate());
        viewCalendarEntity.setColor(viewCalendar.getColor());
        dao.update(viewCalendarEntity);
        configElementTranslationsCache.invalidateTranslations(TranslatedConfigElementType.VIEW_CALENDAR, viewCalendarEntity.getId());
        return calendarMapper.toViewCalendar(viewCalendarEntity);
    }

    /**
     * Create path: with no stored entity, every name goes through the duplicate check.
     */
    private void validateCalendar(ViewCalendar viewCalendar) {
        validateCalendar(viewCalendar, null);
    }

    /**
     * Throws on the first broken rule. A name is required and must be unique per owner. An owner,
     * a view with an id and a start variable are required. Exactly one of an end variable or a
     * positive duration must be given.
     */
    private void validateCalendar(ViewCalendar viewCalendar, @Nullable ViewCalendarEntity modifiedViewCalendar) {
        if (StringUtils.isBlank(viewCalendar.getName())) {
            throw new EmptyPropertyCalendarException("name",
                    messageHelper.getMessage("Nie_zdefiniowano_wymaganego_pola", messageHelper.getMessage("Nazwa")),
                    viewCalendar);
        }

        // Null on create, so the equals test below is always false and the dao check always runs.
        String name = Optional.ofNullable(modifiedViewCalendar)
                .map(ViewCalendarEntity::getName)
                .orElse(null);
        // The name is checked trimmed, the same way update stores it, so names differing only by
        // surrounding spaces count as the same name here.
        if (!viewCalendar.getName().trim().equals(name)
                && dao.existsCalendarWithSameNameAndOwner(viewCalendar.getName().trim(), viewCalendar.getOwner())) {
            throw new IllegalArgumentCalendarException(messageHelper.getMessage("Kalendarz_o_podanej_nazwie_juz_istnieje", viewCalendar.getName()), viewCalendar);
        }
        if (viewCalendar.getOwner() == null) {
            throw new IllegalArgumentCalendarException(messageHelper.getMessage("Wlasciciel_kalendarza_musi_byc_zdefiniowany"), viewCalendar);
        }
        if (viewCalendar.getView() == null || viewCalendar.getView().getId() == null) {
            throw new EmptyPropertyCalendarException("view",
                    messageHelper.getMessage("Nie_zdefiniowano_wymaganego_pola", messageHelper.getMessage("Widok")),
                    viewCalendar);
        }
        if (StringUtils.isBlank(viewCalendar.getVariableIdStartDateTime())) {
            throw new EmptyPropertyCalendarException("variableIdStartDateTime", messageHelper.getMessage("Nie_zdefiniowano_wymaganego_pola", messageHelper.getMessage("Zmienna_daty_rozpoczecia")), viewCalendar);
        }
        // A duration of 0 counts as missing. For example, duration 30 with a blank end variable
        // passes. Duration 0 with a blank end variable fails the first branch. Duration 30
        // together with an end variable fails the second. Duration -5 with a blank end variable
        // fails the third.
        boolean isDurationEmpty = viewCalendar.getDurationMinutes() == null || viewCalendar.getDurationMinutes().equals(0L);
        boolean isVariableEndDateEmpty = StringUtils.isBlank(viewCalendar.getVariableIdEndDateTime());
        if (isVariableEndDateEmpty && isDurationEmpty) {
            throw new IllegalArgumentCalendarException(messageHelper.getMessage("Zmienna_daty_zakonczenia_lub_czas_trwania_musi_byc_zdefiniowana"), viewCalendar);
        } else if (!isDurationEmpty && !isVariableEndDateEmpty) {
            throw new IllegalArgumentCalendarException(messageHelper.getMessage("Nie_mozna_zdefiniowac_jednoczesnie_daty_zakonczenia_i_czasu_trwania"), viewCalendar);
        } else if (!isDurationEmpty && viewCalendar.getDurationMinutes() < 0) {
            throw new IllegalArgumentCalendarException(messageHelper.getMessage("Czas_trwania_musi_byc_wiekszy_niz_0"), viewCalendar);
        }
    }

    /**
     * Checks, in order, that the view exists and that the calendar owner has rights to it. It then
     * checks that the start variable, and the end variable when one is set, are date-typed
     * variables of that view.
     */
    private void validateView(ViewCalendar viewCalendar, ViewDto view) {
        if (view == null) {
            throw new ViewNotFoundException(messageHelper.getMessage("Widok_nie_istnieje", viewCalendar.getView().getId()), viewCalendar);
        }
        if (!viewRightsService.hasRightsToView(view, viewCalendar.getOwner().getUserName())) {
            throw new UnauthorizedViewException(messageHelper.getMessage("Uzytkownik_nie_ma_uprawnien_do_podanego_widoku_lub_widok_nie_istnieje"), viewCalendar);
        }
        if (!viewDateVariableValidator.isValidViewDateVariable(view, viewCalendar.getVariableIdStartDateTime())) {
            throw new InvalidViewDateVariableException(messageHelper.getMessage("Zmienna_widoku_nie_jest_typu_datowego", viewCalendar.getVariableIdStartDateTime(), view.getTranslatedName()), viewCalendar);
        }
        if (StringUtils.isNotBlank(viewCalendar.getVariableIdEndDateTime())
                && !viewDateVariableValidator.isValidViewDateVariable(view, viewCalendar.getVariableIdEndDateTime())) {
            throw new InvalidViewDateVariableException(messageHelper.getMessage("Zmienna_widoku_nie_jest_typu_datowego", viewCalendar.getVariableIdEndDateTime(), view.getTranslatedName()), viewCalendar);
        }
    }

    /**
     * Owner-only. After the entity is deleted, its cached translations are invalidated and it is
     * removed from every calendar set under the VIEW calendar type, so no set keeps pointing at
     * it.
     */
    @Override
    public void deleteCalendar(Long id, User user) throws ViewCalendarNotFoundException, UnauthorizedCalendarOperationException {
        ViewCalendarEntity viewCalendarEntity = getViewCalendarEntity(id);
        if (!viewCalendarEntity.getOwner().equals(user)) {
            throw new UnauthorizedCalendarOperationException(messageHelper.getMessage("Uzytkownik_nie_jest_wlascicielem_kalendarza", user.getUserName(), viewCalendarEntity.getName()));
        }
        dao.delete(viewCalendarEntity);
        configElementTranslationsCache.invalidateTranslations(TranslatedConfigElementType.VIEW_CALENDAR, viewCalendarEntity.getId());
        calendarSetService.deleteCalendarFromAllSets(new CalendarId(id, calendarType()), user);
    }

    /**
     * Owner-only and idempotent: an existing share id is returned unchanged, and a random UUID is
     * stored only when none is set yet.
     */
    @Override
    public String generateShareLink(Long calendarId, User user) throws ViewCalendarNotFoundException, UnauthorizedCalendarOperationException {
        ViewCalendarEntity viewCalendarEntity = getViewCalendarEntity(calendarId);
        if (!viewCalendarEntity.getOwner().equals(user)) {
            throw new UnauthorizedCalendarOperationException(messageHelper.getMessage("Uzytkownik_nie_jest_wlascicielem_kalendarza", user.getUserName(), viewCalendarEntity.getName()));
        }
        if (StringUtils.isNotBlank(viewCalendarEntity.getShareLinkId())) {
            return viewCalendarEntity.getShareLinkId();
        }
        String shareLinkId = UUID.randomUUID().toString();
        viewCalendarEntity.setShareLinkId(shareLinkId);
        dao.update(viewCalendarEntity);
        return shareLinkId;
    }

    @Override
    public net.fortuna.ical4j.model.Calendar buildIcalCalendar(String shareLinkId)
            throws ViewCalendarNotFoundException, IllegalArgumentException, ViewNotFoundException, ResolvingViewVariableTypeException, ViewEventsFetchException, ViewEventsMappingException {
        // Rejected before the dao lookup, which only resolves a non-null id.
        if (shareLinkId == null) {
            throw new IllegalArgumentException(messageHelper.getMessage("Nie_podano_wymaganych_parametrow"));
        }
        ViewCalendar viewCalendar = dao.findOneByShareLinkId(shareLinkId)
                .map(calendarMapper::toViewCalendar)
                .orElseThrow(() -> new ViewCalendarNotFoundException(messageHelper.getMessage("Nie_znaleziono_kalendarza_pod_wskazanym_linkiem", shareLinkId)));
        List<ViewCalendarEvent> events = getEventsForCalendarByInterval(viewCalendar.getId(), viewCalendar.getOwner(), null, null);
        return icalCalendarBuilder.buildIcalCalendar(events);
    }

    /**
     * Owner-only. It clears the stored id, so a later generateShareLink issues a new UUID rather
     * than the old one.
     */
    @Override
    public void deleteShareLink(Long calendarId, User user) throws ViewCalendarNotFoundException, UnauthorizedCalendarOperationException {
        ViewCalendarEntity viewCalendarEntity = getViewCalendarEntity(calendarId);
        if (!viewCalendarEntity.getOwner().equals(user)) {
            throw new UnauthorizedCalendarOperationException(messageHelper.getMessage("Uzytkownik_nie_jest_wlascicielem_kalendarza", user.getUserName(), viewCalendarEntity.getName()));
        }
        viewCalendarEntity.setShareLinkId(null);
        dao.update(viewCalendarEntity);
    }

    /**
     * Uses the view's default search variables and UTC for both filtering and parsing event dates.
     */
    @Override
    public List<ViewCalendarEvent> getEventsForCalendarByInterval(Long calendarId, User user, @Nullable OffsetDateTime fromDateTime, @Nullable OffsetDateTime toDateTime) {
        return getEventsForCalendarByInterval(calendarId, user, fromDateTime, toDateTime, null, TimeZone.getTimeZone("UTC"));
    }

    @Override
    public boolean existsByViewId(long viewId) {
        return dao.existsByViewId(viewId);
    }

    @Override
    public List<ViewCalendarEvent> getEventsForCalendarByInterval(Long calendarId, User user, @Nullable OffsetDateTime fromDateTime, @Nullable OffsetDateTime toDateTime, @Nullable SearchFormModelDto searchFormModel, TimeZone timeZone) throws ViewCalendarNotFoundException, ViewNotFoundException, ResolvingViewVariableTypeException, ViewEventsFetchException, ViewEventsMappingException, UnauthorizedCalendarOperationException, ViewNoPermissionException {
        // Passed as the page size from offset 0, so matches beyond the first 1000 by start date
        // are not returned.
        final int MAX_FETCHED_EVENTS = 1000;
        // The shares association is fetched here because hasAccessToCalendar reads getShares.
        ViewCalendarEntity viewCalendarEntity = getViewCalendarEntity(calendarId, "shares");
        if (!hasAccessToCalendar(viewCalendarEntity, user)) {
            throw new UnauthorizedCalendarOperationException(messageHelper.getMessage("Uzytkownik_nie_ma_uprawnien_do_kalendarza", user.getUserName(), viewCalendarEntity.getName()));
        }
        ViewCalendar calendar = calendarMapper.toViewCalendar(viewCalendarEntity);
        ViewDto view = viewService.getView(calendar.getView().getId());
        if (view == null) {
            // getCalendar is called again only to build the calendar carried by the exception.
            throw new ViewNotFoundException(messageHelper.getMessage("Widok_nie_istnieje", calendar.getView().getId()), getCalendar(calendarId, user));
        }
        // Can throw ResolvingViewVariableTypeException, ViewNoPermissionException or
        // ViewEventsFetchException.
        List<AdvanceSearchResult> searchResults = getAdvanceSearchResults(calendar, view, user, MAX_FETCHED_EVENTS, fromDateTime, toDateTime, searchFormModel, timeZone);
        return searchResults.stream()
                .map(searchResult -> buildEventFromSearchResult(searchResult, calendar, timeZone))
                .filter(this::isValidEvent)
                .toList();
    }

    @Override
    public List<ViewCalendarTranslation> getViewCalendarTranslationsForLocale(Locale locale, String... joins) {
        return viewCalendarTranslationDao.findByLocale(locale, joins);
    }

    /**
     * Fails with ServiceException when the id is unknown. The new value is stored without further
     * checks.
     */
    @Override
    public void updateViewCalendarTranslation(Long id, String newValue) {
        ViewCalendarTranslation viewCalendarTranslation = getViewCalendarTranslationEntity(id);
        viewCalendarTranslation.setValue(newValue);
        viewCalendarTranslationDao.update(viewCalendarTranslation);
    }

    @Override
    public void deleteViewCalendarTranslation(Long id) {
        ViewCalendarTranslation viewCalendarTranslation = getViewCalendarTranslationEntity(id);
        viewCalendarTranslationDao.delete(viewCalendarTranslation);
    }

    @Override
    public Long addViewCalendarTranslation(Long viewCalendarId, ViewCalendarTranslation viewCalendarTranslation) {
        if (viewCalendarTranslation.getTranslatedEntity() == null) {
            viewCalendarTranslation.setTranslatedEntity(getViewCalendarEntity(viewCalendarId));
        }
        validateViewCalendarTranslation(viewCalendarTranslation);
        return viewCalendarTranslationDao.save(viewCalendarTranslation);
    }

    /**
     * Requires both the target calendar and the field type, and rejects a translation the dao
     * reports as already present.
     */
    private void validateViewCalendarTranslation(ViewCalendarTranslation viewCalendarTranslation) {
        if (viewCalendarTranslation.getTranslatedEntity() == null
                || viewCalendarTranslation.getTranslatedFieldType() == null) {
            throw new ServiceException(messageHelper.getMessage("Jedno_z_wymaganych_pol_jest_puste"));
        }
        if (viewCalendarTranslationDao.translationExists(viewCalendarTranslation)) {
            throw new ServiceException(messageHelper.getMessage("Tlumaczenie_dla_kalendarza_widokowego_juz_istnieje", viewCalendarTranslation.getTranslatedEntity().getId()));
        }
    }

    /**
     * Loads every translation for the locale and deletes them one at a time.
     */
    @Override
    public void deleteViewCalendarTranslationsForLocale(Locale locale) {
        viewCalendarTranslationDao.findByLocale(locale)
                .forEach(viewCalendarTranslationDao::delete);
    }

    /**
     * Resolves in the locale of the current request as held by LocaleContextHolder.
     */
    @Override
    public String getCalendarTranslation(Long entityId, TranslatedFieldType fieldType) {
        return getCalendarTranslation(entityId, fieldType, LocaleContextHolder.getLocale());
    }

    @Override
    public String getCalendarTranslation(Long entityId, TranslatedFieldType fieldType, Locale locale) {
        return configElementTranslationsCache.getTranslation(locale, TranslatedConfigElementType.VIEW_CALENDAR, entityId, fieldType,
                () -> viewCalendarTranslationDao.getViewCalendarTranslation(entityId, fieldType, locale));
    }

    private ViewCalendarTranslation getViewCalendarTranslationEntity(Long id) {
        return Optional.ofNullable(viewCalendarTranslationDao.get(id))
                .orElseThrow(() -> new ServiceException(messageHelper.getMessage("Tlumaczenie_kalendarza_widokowego_nie_istnieje", id)));
    }

    /**
     * Keeps an event only when both ends are present and start is not after end. For example,
     * 10:00 to 09:00 is dropped, while 10:00 to 10:00 is kept as a zero-length event.
     */
    private boolean isValidEvent(ViewCalendarEvent viewCalendarEvent) {
        return viewCalendarEvent.getStartDateTimeUTC() != null
                && viewCalendarEvent.getEndDateTimeUTC() != null
                && (viewCalendarEvent.getStartDateTimeUTC().isBefore(viewCalendarEvent.getEndDateTimeUTC())
                    || viewCalendarEvent.getStartDateTimeUTC().isEqual(viewCalendarEvent.getEndDateTimeUTC()));
    }

    /**
     * When no form model is given, one is built from the view's stored search variables. The
     * window bounds are merged into it, and the view is searched for the user from offset 0,
     * sorted ascending on the start variable. The type-resolution failure must be caught before
     * the generic Exception branch, or it would be wrapped. A missing permission is reported
     * separately, and every other failure becomes ViewEventsFetchException.
     */
    private List<AdvanceSearchResult> getAdvanceSearchResults(ViewCalendar calendar, ViewDto view, User user, int limit, OffsetDateTime fromDateTime, OffsetDateTime toDateTime, SearchFormModelDto searchFormModel, TimeZone timeZone) {
        try {
            SearchFormModelDto resolvedSearchFormModel = searchFormModel;
            if (searchFormModel == null) {
                List<AdvanceSearchVariableTable> searchVariablesForView = advanceProcessSearchDBHelper.getSearchVariablesForView(view.getId());
                resolvedSearchFormModel = viewVariablesToSearchModelMapper.map(searchVariablesForView);
            }
            // The lower bound is applied to the end variable and the upper bound to the start
            // variable. An event is thus kept when it ends on or after the window start and starts
            // on or before the window end, which covers events that only overlap the window.
            addStartDateFilterToSearchFormModel(resolvedSearchFormModel, calendar, fromDateTime, view.getTranslatedName(), timeZone);
            addEndDateFilterToSearchFormModel(resolvedSearchFormModel, calendar.getVariableIdStartDateTime(), toDateTime, view.getTranslatedName(), timeZone);
            // The final boolean argument to searchView is passed as false.
            return advanceProcessSearchService.searchView(resolvedSearchFormModel, view.getId(), user.getUserName(), 0, limit, calendar.getVariableIdStartDateTime(), SortDirection.ASC, false)
                    .getData();
        } catch (ResolvingViewVariableTypeException e) {
            throw e;
        } catch (NoPermissionException e) {
            log.info("No permission for view", e);
            throw new ViewNoPermissionException(messageHelper.getMessage("Brak_uprawnien_do_widoku_na_ktorym_zbudowany_jest_kalendarz"), calendar);
        } catch (Exception e) {
            log.info("Error on fetching events from view", e);
            throw new ViewEventsFetchException(messageHelper.getMessage("Blad_przy_pobieraniu_wydarzen_kalendarza_widokowego", calendar.getId(), view.getId()), calendar);
        }
    }

    /**
     * The lower bound goes on the end variable, or on the start variable when no end variable is
     * set. With a duration, the bound is moved back by that many minutes. For example, from 09:00
     * with duration 90 becomes 07:30, so an event starting 08:00 that runs past 09:00 still
     * matches.
     */
    private void addStartDateFilterToSearchFormModel(SearchFormModelDto searchFormModel, ViewCalendar viewCalendar, OffsetDateTime fromDateTime, String viewName, TimeZone timeZone) {
        // to check rangeActive if exists from + to dates filter
        // from + to as date without time
        String variableIdEndDateTime = StringUtils.isNotBlank(viewCalendar.getVariableIdEndDateTime())
                ? viewCalendar.getVariableIdEndDateTime()
                : viewCalendar.getVariableIdStartDateTime();
        if (viewCalendar.getDurationMinutes() != null && fromDateTime != null) {
            // The raw stored duration is used here, while event end times use
            // eventDurationResolver.
            fromDateTime = fromDateTime.minusMinutes(viewCalendar.getDurationMinutes());
        }
        // A variable id matching a header field value, ignoring case, filters on the process or
        // activity created or finished date. Any other header type cannot be filtered and throws.
        Optional<ProcessHeaderFieldType> headerType = Arrays.stream(ProcessHeaderFieldType.values())
                .filter(header -> header.getValue().equalsIgnoreCase(variableIdEndDateTime))
                .findFirst();
        if (headerType.isPresent()) {
            switch (headerType.get()) {
                case PROCESS_START_DATE -> updateStartDateFilter(searchFormModel.getProcessDetailsSearchModel().getCreatedDate(), fromDateTime, timeZone);
                case PROCESS_FINISH_DATE -> updateStartDateFilter(searchFormModel.getProcessDetailsSearchModel().getFinishedDate(), fromDateTime, timeZone);
                case ACTIVITY_START_DATE -> updateStartDateFilter(searchFormModel.getActivityDetailsSearchModel().getCreatedDate(), fromDateTime, timeZone);
                case ACTIVITY_FINISH_DATE -> updateStartDateFilter(searchFormModel.getActivityDetailsSearchModel().getFinishedDate(), fromDateTime, timeZone);
                default -> throw new ResolvingViewVariableTypeException(variableIdEndDateTime, viewName);
            }
        } else {
            // Otherwise the id must match a process variable in the form model exactly, or the
            // variable cannot be resolved for this view and the method throws.
            VariableSearchModelDto processVariable = searchFormModel.getProcessVariablesSearchModel().getVariables()
                    .stream()
                    .filter(variable -> variable.getId().equals(variableIdEndDateTime))
                    .findFirst()
                    .orElseThrow(() -> new ResolvingViewVariableTypeException(variableIdEndDateTime, viewName));
            updateStartDateFilter(processVariable.getValue(), fromDateTime, timeZone);
        }
    }

    /**
     * UTC convenience overload for callers without a time zone.
     */
    protected void updateStartDateFilter(ValueSearchModelDto valueSearchModel, OffsetDateTime fromDateTime) {
        updateStartDateFilter(valueSearchModel, fromDateTime, TimeZone.getTimeZone("UTC"));
    }

    /**
     * Does nothing without a bound, or when the variable already has an exact value. Otherwise it
     * switches the filter to a range and only tightens its lower end. The existing from is
     * replaced when missing or earlier than the new bound, so a stricter filter saved on the view
     * survives. The stored bound is date-only in ISO form, so the time part of fromDateTime is
     * dropped.
     */
    protected void updateStartDateFilter(ValueSearchModelDto valueSearchModel, OffsetDateTime fromDateTime, TimeZone timeZone) {
        if (fromDateTime == null) {
            return;
        }
        if (StringUtils.isBlank(valueSearchModel.getValue())) {
            valueSearchModel.setRangeActive(true);
            LocalDateTime currentFromDateTime = calendarHelper.getLocalDateTimeFromString(valueSearchModel.getFrom(), timeZone);
            // The offset of fromDateTime is ignored by toLocalDateTime, while the stored value is
            // read in the given time zone.
            if (currentFromDateTime == null || currentFromDateTime.isBefore(fromDateTime.toLocalDateTime())) {
                valueSearchModel.setFrom(fromDateTime.format(DateTimeFormatter.ISO_LOCAL_DATE));
            }
        }
    }

    /**
     * Mirror of the lower-bound method, placing the window end on the start variable with the same
     * header or process-variable resolution and the same exceptions.
     */
    private void addEndDateFilterToSearchFormModel(SearchFormModelDto searchFormModel, String variableIdStartDate, OffsetDateTime toDateTime, String viewName, TimeZone timeZone) {
        Optional<ProcessHeaderFieldType> headerType = Arrays.stream(ProcessHeaderFieldType.values())
                .filter(header -> header.getValue().equalsIgnoreCase(variableIdStartDate))
                .findFirst();
        if (headerType.isPresent()) {
            switch (headerType.get()) {
                case PROCESS_START_DATE -> updateEndDateFilter(searchFormModel.getProcessDetailsSearchModel().getCreatedDate(), toDateTime, timeZone);
                case PROCESS_FINISH_DATE -> updateEndDateFilter(searchFormModel.getProcessDetailsSearchModel().getFinishedDate(), toDateTime, timeZone);
                case ACTIVITY_START_DATE -> updateEndDateFilter(searchFormModel.getActivityDetailsSearchModel().getCreatedDate(), toDateTime, timeZone);
                case ACTIVITY_FINISH_DATE -> updateEndDateFilter(searchFormModel.getActivityDetailsSearchModel().getFinishedDate(), toDateTime, timeZone);
                default -> throw new ResolvingViewVariableTypeException(variableIdStartDate, viewName);
            }
        } else {
            VariableSearchModelDto processVariable = searchFormModel.getProcessVariablesSearchModel().getVariables()
                    .stream()
                    .filter(variable -> variable.getId().equals(variableIdStartDate))
                    .findFirst()
                    .orElseThrow(() -> new ResolvingViewVariableTypeException(variableIdStartDate, viewName));
            updateEndDateFilter(processVariable.getValue(), toDateTime, timeZone);
        }
    }

    /**
     * UTC convenience overload for callers without a time zone.
     */
    protected void updateEndDateFilter(ValueSearchModelDto valueSearchModel, OffsetDateTime toDateTime) {
        updateEndDateFilter(valueSearchModel, toDateTime, TimeZone.getTimeZone("UTC"));
    }

    /**
     * Does nothing without a bound or when the variable has an exact value. Otherwise it activates
     * the range and replaces the upper end only when missing or later than the new bound, keeping
     * any stricter saved filter. The bound is written as a date with no time.
     */
    protected void updateEndDateFilter(ValueSearchModelDto valueSearchModel, OffsetDateTime toDateTime, TimeZone timeZone) {
        if (toDateTime == null) {
            return;
        }
        LocalDateTime currentToDateTime = calendarHelper.getLocalDateTimeFromString(valueSearchModel.getTo(), timeZone);
        if (StringUtils.isBlank(valueSearchModel.getValue())) {
            valueSearchModel.setRangeActive(true);
            if (currentToDateTime == null || currentToDateTime.isAfter(toDateTime.toLocalDateTime())) {
                valueSearchModel.setTo(toDateTime.format(DateTimeFormatter.ISO_LOCAL_DATE));
            }
        }
    }

    /**
     * Variables are matched by exact name against the calendar's variable ids, unlike the
     * case-insensitive header matching used for filters. Without an end variable, the start value
     * is read as the end too. Both are parsed in the given time zone and may come back null.
     */
    private ViewCalendarEvent buildEventFromSearchResult(AdvanceSearchResult searchResult, ViewCalendar calendar, TimeZone timeZone) {
        AdvanceSearchResult.AdvanceVariable startDateVariable = searchResult.getAlVariables()
                .stream()
                .filter(variable -> variable.getName().equals(calendar.getVariableIdStartDateTime()))
                .findFirst()
                .orElseThrow(() -> new ViewEventsMappingException(messageHelper.getMessage("Blad_przy_przetwarzaniu_wydarzen_kalendarza_widokowego", calendar.getId(), calendar.getView().getId()), calendar));

        String variableEnd = StringUtils.isNotBlank(calendar.getVariableIdEndDateTime())
                ? calendar.getVariableIdEndDateTime()
                : calendar.getVariableIdStartDateTime();
        AdvanceSearchResult.AdvanceVariable endDateVariable = searchResult.getAlVariables()
                .stream()
                .filter(variable -> variable.getName().equals(variableEnd))
                .findFirst()
                .orElseThrow(() -> new ViewEventsMappingException(messageHelper.getMessage("Blad_przy_przetwarzaniu_wydarzen_kalendarza_widokowego", calendar.getId(), calendar.getView().getId()), calendar));
        LocalDateTime startDateTimeUTC =
                calendarHelper.getLocalDateTimeFromString(startDateVariable.getValue(), timeZone);
        LocalDateTime endDateTimeUTC =
                calendarHelper.getLocalDateTimeFromString(endDateVariable.getValue(), timeZone);
        // events without an end date are dropped later by isValidEvent
        if (calendar.getDurationMinutes() != null && endDateTimeUTC != null) {
            // The amount comes from the resolver, not the raw field. For example, start and end
            // both read 14:00 and a resolved 45 minutes give an event from 14:00 to 14:45.
            long durationMinutes = eventDurationResolver.resolveCalendarDurationMinutes(calendar);
            endDateTimeUTC = endDateTimeUTC.plusMinutes(durationMinutes);
        }
        // Every variable in the row is carried onto the event, not just the date ones.
        List<CalendarVariable> variables = searchResult.getAlVariables().stream()
                .map(CalendarVariable::new)
                .toList();
        // Looked up in the current request locale and passed to the templates for each title.
        String translatedCalendarName = getCalendarTranslation(calendar.getId(), TranslatedFieldType.NAME);
        String title = calendarHelper.buildEventNameFromTemplate(calendar.getNameTemplate(), searchResult, translatedCalendarName);
        // Month, week and day titles fall back to the main title when their template is blank.
        String titleMonth = StringUtils.isNotBlank(calendar.getNameTemplateMonth())
                ? calendarHelper.buildEventNameFromTemplate(calendar.getNameTemplateMonth(), searchResult, translatedCalendarName)
                : title;
        String titleWeek = StringUtils.isNotBlank(calendar.getNameTemplateWeek())
                ? calendarHelper.buildEventNameFromTemplate(calendar.getNameTemplateWeek(), searchResult, translatedCalendarName)
                : title;
        String titleDay = StringUtils.isNotBlank(calendar.getNameTemplateDay())
                ? calendarHelper.buildEventNameFromTemplate(calendar.getNameTemplateDay(), searchResult, translatedCalendarName)
                : title;
        String processKey = shaKey.get(searchResult.getProcessId());
        // Null when the row has no activity id.
        String activityKey = StringUtils.isNotBlank(searchResult.getActivityId())
                ? shaKey.get(searchResult.getActivityId())
                : null;
        // True when any action on the row is of type OpenActivity.
        boolean canBeExecuted = searchResult.getActions().stream()
                .anyMatch(action -> action.getType().equals(ViewResultAction.ViewResultActionType.OpenActivity));

        return ViewCalendarEvent.builder()
                .calendar(calendar)
                .title(title)
                .titleMonth(titleMonth)
                .titleWeek(titleWeek)
                .titleDay(titleDay)
                .description(calendarHelper.buildEventDescriptionFromTemplate(calendar.getDescriptionTemplate(), searchResult))
                .allDay(calendar.isAllDay())
                .startDateTimeUTC(startDateTimeUTC)
                .endDateTimeUTC(endDateTimeUTC)
                .processId(searchResult.getProcessId())
                .activityId(searchResult.getActivityId())
                .variables(variables)
                .processKey(processKey)
                .activityKey(activityKey)
                .canBeExecuted(canBeExecuted)
                .build();
    }

    /**
     * Access is granted to the owner first, then to a share naming the user or one of the user's
     * groups, and finally to anyone with a calendar set that contains this calendar. The set
     * lookup runs only when the first two checks fail.
     */
    private boolean hasAccessToCalendar(ViewCalendarEntity calendar, User user) {
        if (calendar.getOwner().equals(user)) {
            return true;
        }

        boolean isCalendarSharedToUser = calendar.getShares().stream()
                .anyMatch(share ->
                        user.equals(share.getUser()) || user.getGroups().contains(share.getGroup())
                );
        if (isCalendarSharedToUser) {
            return true;
        }

        return calendarSetService.hasCalendarSetWithCalendar(new CalendarId(calendar.getId(), calendarType()), user);
    }

}
