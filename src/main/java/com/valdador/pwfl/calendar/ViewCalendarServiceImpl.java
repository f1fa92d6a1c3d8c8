/*
 * Presents the rows of a saved search view as dated calendar events. Owners create, update and
 * delete these calendars, share them through a generated link id, and keep per-locale translations
 * of their fields. Create and update run validateCalendar and then validateView before anything
 * reaches the DAO. Every owner-only operation first loads the entity through getViewCalendarEntity
 * and compares its owner with the caller. Event fetching runs from
 * getEventsForViewCalendarByInterval through getAdvanceSearchResults, which narrows the view's
 * search form to the interval, then through buildEventFromSearchResult and isValidEvent. The iCal
 * export reuses that path with the stored owner as the user and no interval.
 */
package com.valdador.pwfl.calendar;

import com.talrarex.database.AdvanceSearchVariableTable;
import com.talrarex.database.UserSearchViewTable;
import com.talrarex.util.AdvanceSearchResult;
import com.valdador.pwfl.administration.processHeaderField.ProcessHeaderFieldType;
import com.valdador.pwfl.administration.user.User;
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
import com.valdador.pwfl.calendar.support.CalendarMapper;
import com.valdador.pwfl.calendar.support.EventDurationResolver;
import com.valdador.pwfl.calendar.support.IcalCalendarBuilder;
import com.valdador.pwfl.calendar.support.ViewDateVariableValidator;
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

import lombok.RequiredArgsConstructor;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * <p>
 * ViewCalendarServiceImpl is the implementation of the {@link ViewCalendarService} interface.
 * </p>
 */
@Service
@Transactional
@RequiredArgsConstructor(onConstructor = @__(@Autowired))
public class ViewCalendarServiceImpl extends EditableServiceImpl<ViewCalendarEntity, Long, ViewCalendarEntityDao> implements ViewCalendarService {

    /**
     * Used only by getAdvanceSearchResults, to record search failures before they are turned into
     * calendar exceptions.
     */
    private static final Logger log = LoggerFactory.getLogger(ViewCalendarServiceImpl.class);

    /**
     * Converts between ViewCalendarEntity and ViewCalendar; the public methods that return
     * calendars build them through it.
     */
    private final CalendarMapper calendarMapper;
    private final ViewService viewService;
    /**
     * Supplies the UserSearchViewTable entity that a calendar entity references, looked up by the
     * same id as the ViewDto from viewService.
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
    /**
     * Shared translation cache, read with locale, element type VIEW_CALENDAR, calendar id and
     * field type; update and delete invalidate a calendar's entries.
     */
    private final ConfigElementTranslationsCache configElementTranslationsCache;
    private final CalendarHelper calendarHelper;
    /**
     * Computes the minutes added to an event's end when the calendar uses a duration instead of an
     * end-date variable.
     */
    private final EventDurationResolver eventDurationResolver;
    /**
     * Derives the processKey and activityKey placed on each event from the raw process and
     * activity ids.
     */
    private final ShaKey shaKey;

    /**
     * The Lombok constructor only takes the final fields listed above, so the inherited dao used
     * by every calendar query here is assigned through this setter instead.
     */
    @Autowired
    public void setDao(ViewCalendarEntityDao dao) {
        this.dao = dao;
    }

    @Override
    public List<ViewCalendar> getViewCalendarsForUser(User user) {
        // Each calendar the DAO finds for the user is mapped to its transfer form; no matches give
        // an empty list.
        return dao.findByUser(user).stream()
                .map(calendarMapper::toViewCalendar)
                .toList();
    }

    /**
     * Turns a null DAO result into ViewCalendarNotFoundException, so callers never have to handle
     * a missing entity themselves.
     */
    private ViewCalendarEntity getViewCalendarEntity(Long id) {
        return Optional.ofNullable(dao.get(id)).orElseThrow(() ->
                new ViewCalendarNotFoundException(messageHelper.getMessage("Kalendarz_o_podanym_id_nie_istnieje", id))
        );
    }

    /**
     * Same lookup, but it passes join names to the DAO; getEventsForViewCalendarByInterval passes
     * "shares" so the share list comes with the entity.
     */
    private ViewCalendarEntity getViewCalendarEntity(Long id, String... joins) {
        return Optional.ofNullable(dao.get(id, joins)).orElseThrow(() ->
                new ViewCalendarNotFoundException(messageHelper.getMessage("Kalendarz_o_podanym_id_nie_istnieje", id))
        );
    }

    @Override
    public ViewCalendar getViewCalendarForUser(Long id, User user) throws ViewCalendarNotFoundException, UnauthorizedCalendarOperationException {
        ViewCalendarEntity viewCalendarEntity = getViewCalendarEntity(id);

        // Only the owner may read the calendar, compared with User.equals against the stored
        // owner.
        if (!viewCalendarEntity.getOwner().equals(user)) {
            throw new UnauthorizedCalendarOperationException(
                    messageHelper.getMessage("Uzytkownik_nie_jest_wlascicielem_kalendarza", user.getUserName(), viewCalendarEntity.getName())
            );
        }

        return calendarMapper.toViewCalendar(viewCalendarEntity);
    }

    /**
     * Validates the request, resolves the referenced view, checks the owner's rights and the date
     * variables, then persists a new entity built from the request and the view table.
     */
    @Override
    public ViewCalendar createViewCalendar(ViewCalendar viewCalendar) throws EmptyPropertyException, IllegalArgumentException, ViewNotFoundException, InvalidViewDateVariableException {
        // Runs with no existing entity, so any name the owner already uses is rejected.
        validateCalendar(viewCalendar);

        // Fetched before validateView because that method needs the view for rights and variable
        // checks; a null result is reported there as ViewNotFoundException.
        ViewDto view = viewService.getView(viewCalendar.getView().getId());
        validateView(viewCalendar, view);

        // The view table entity is read separately from the ViewDto because the calendar entity
        // references the table entity.
        UserSearchViewTable viewTable = viewDao.get(viewCalendar.getView().getId());
        ViewCalendarEntity entity = calendarMapper.toViewCalendarEntity(viewCalendar, viewTable);

        dao.save(entity);

        // Mapped from the saved entity rather than echoing the request back.
        return calendarMapper.toViewCalendar(entity);
    }


    @Override
    public ViewCalendar updateViewCalendar(long id, ViewCalendar viewCalendar) throws ViewCalendarNotFoundException, UnauthorizedCalendarOperationException, EmptyPropertyException, IllegalArgumentException, ViewNotFoundException, InvalidViewDateVariableException {
        ViewCalendarEntity viewCalendarEntity = getViewCalendarEntity(id);

        // Ownership is checked against the owner carried in the request object, before any
        // validation runs.
        if (!viewCalendarEntity.getOwner().equals(viewCalendar.getOwner())) {
            throw new UnauthorizedCalendarOperationException(
                    messageHelper.getMessage("Uzytkownik_nie_jest_wlascicielem_kalendarza", viewCalendar.getOwner().getUserName(), viewCalendarEntity.getName())
            );
        }

        // Passing the current entity lets an unchanged name skip the duplicate-name check;
        // renaming to a name the owner already uses is still rejected.
        validateCalendar(viewCalendar, viewCalendarEntity);

        ViewDto view = viewService.getView(viewCalendar.getView().getId());
        validateView(viewCalendar, view);

        UserSearchViewTable viewTable = viewDao.get(viewCalendar.getView().getId());

        // Copies each editable field onto the managed entity; only the name is trimmed, so a
        // padded name is stored without its surrounding spaces.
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
        // Invalidated after the update so later translation lookups for this calendar do not
        // return values cached before the change.
        configElementTranslationsCache.invalidateTranslations(
                TranslatedConfigElementType.VIEW_CALENDAR,
                viewCalendarEntity.getId()
        );

        return calendarMapper.toViewCalendar(viewCalendarEntity);
    }

    private void validateCalendar(ViewCalendar viewCalendar) {
        // Creation variant: with no existing name to compare, a non-blank name always goes through
        // the DAO duplicate query.
        this.validateCalendar(viewCalendar, null);
    }

    /**
     * Checks run in a fixed order and stop at the first failure: non-blank name, name unique per
     * owner, owner present, view id present, start variable present, then exactly one of an end
     * variable or a positive duration.
     */
    private void validateCalendar(ViewCalendar viewCalendar, @Nullable ViewCalendarEntity modifiedViewCalendar) {
        if (StringUtils.isBlank(viewCalendar.getName())) {
            throw new EmptyPropertyCalendarException(
                    "name",
                    messageHelper.getMessage("Nie_zdefiniowano_wymaganego_pola", messageHelper.getMessage("Nazwa")),
                    viewCalendar
            );
        }

        // The existing name, or null on create; a non-blank request name never equals null, so on
        // create the uniqueness query always runs.
        String name = Optional.ofNullable(modifiedViewCalendar)
                .map(ViewCalendarEntity::getName)
                .orElse(null);

        // Exact, case-sensitive comparison, so changing only the letter case of an existing
        // calendar's name still triggers the duplicate query.
        if (!viewCalendar.getName().equals(name) && dao.existsCalendarWithSameNameAndOwner(viewCalendar.getName(), viewCalendar.getOwner())) {
            throw new IllegalArgumentCalendarException(
                    messageHelper.getMessage("Kalendarz_o_podanej_nazwie_juz_istnieje", viewCalendar.getName()),
                    viewCalendar
            );
        }

        if (viewCalendar.getOwner() == null) {
            throw new IllegalArgumentCalendarException(
                    messageHelper.getMessage("Wlasciciel_kalendarza_musi_byc_zdefiniowany"),
                    viewCalendar
            );
        }

        if (viewCalendar.getView() == null || viewCalendar.getView().getId() == null) {
            throw new EmptyPropertyCalendarException(
                    "view",
                    messageHelper.getMessage("Nie_zdefiniowano_wymaganego_pola", messageHelper.getMessage("Widok")),
                    viewCalendar
            );
        }

        if (StringUtils.isBlank(viewCalendar.getVariableIdStartDateTime())) {
            throw new EmptyPropertyCalendarException(
                    "variableIdStartDateTime",
                    messageHelper.getMessage("Nie_zdefiniowano_wymaganego_pola", messageHelper.getMessage("Zmienna_daty_rozpoczecia")),
                    viewCalendar
            );
        }

        // Zero counts as no duration, so durationMinutes 0 with a blank end variable fails the
        // next check just as null would.
        boolean isDurationEmpty = viewCalendar.getDurationMinutes() == null || viewCalendar.getDurationMinutes().equals(0L);
        boolean isVariableEndDateEmpty = StringUtils.isBlank(viewCalendar.getVariableIdEndDateTime());

        if (isVariableEndDateEmpty && isDurationEmpty) {
            throw new IllegalArgumentCalendarException(
                    messageHelper.getMessage("Zmienna_daty_zakonczenia_lub_czas_trwania_musi_byc_zdefiniowana"),
                    viewCalendar
            );
        }

        // Example: a duration of 30 with an end variable set fails here, while a duration of 30
        // with a blank end variable goes on to the sign check.
        if (!isDurationEmpty && !isVariableEndDateEmpty) {
            throw new IllegalArgumentCalendarException(
                    messageHelper.getMessage("Nie_mozna_zdefiniowac_jednoczesnie_daty_zakonczenia_i_czasu_trwania"),
                    viewCalendar
            );
        }

        // Zero is already folded into isDurationEmpty, so only negative values fail here: -15 is
        // rejected and 15 passes.
        if (!isDurationEmpty && viewCalendar.getDurationMinutes() < 0L) {
            throw new IllegalArgumentCalendarException(
                    messageHelper.getMessage("Czas_trwania_musi_byc_wiekszy_niz_0"),
                    viewCalendar
            );
        }
    }

    /**
     * Called after validateCalendar, which has already required the view id and the owner, so the
     * lookups on them below do not meet null.
     */
    private void validateView(ViewCalendar viewCalendar, ViewDto view) {
        if (view == null) {
            throw new ViewNotFoundException(
                    messageHelper.getMessage("Widok_nie_istnieje", viewCalendar.getView().getId()),
                    viewCalendar
            );
        }

        // Rights are checked for the calendar's owner by user name, not for whoever sends the
        // request.
        if (!viewRightsService.hasRightsToView(view, viewCalendar.getOwner().getUserName())) {
            throw new UnauthorizedViewException(
                    messageHelper.getMessage("Uzytkownik_nie_ma_uprawnien_do_podanego_widoku_lub_widok_nie_istnieje"),
                    viewCalendar
            );
        }

        // The start variable must be a date-typed variable of this view, as judged by
        // ViewDateVariableValidator.
        if (!viewDateVariableValidator.isValidViewDateVariable(view, viewCalendar.getVariableIdStartDateTime())) {
            throw new InvalidViewDateVariableException(
                    messageHelper.getMessage(
                            "Zmienna_widoku_nie_jest_typu_datowego",
                            viewCalendar.getVariableIdStartDateTime(),
                            view.getTranslatedName()
                    ),
                    viewCalendar
            );
        }

        // The end variable is checked only when it is not null, since calendars that use a
        // duration have none.
        if (viewCalendar.getVariableIdEndDateTime() != null && !viewDateVariableValidator.isValidViewDateVariable(view, viewCalendar.getVariableIdEndDateTime())) {
            throw new InvalidViewDateVariableException(
                    messageHelper.getMessage(
                            "Zmienna_widoku_nie_jest_typu_datowego",
                            viewCalendar.getVariableIdEndDateTime(),
                            view.getTranslatedName()
                    ),
                    viewCalendar
            );
        }
    }

    @Override
    public void deleteViewCalendar(Long id, User user) throws ViewCalendarNotFoundException, UnauthorizedCalendarOperationException {
        ViewCalendarEntity viewCalendarEntity = getViewCalendarEntity(id);

        // Only the owner may delete; others get UnauthorizedCalendarOperationException and nothing
        // is removed.
        if (!viewCalendarEntity.getOwner().equals(user)) {
            throw new UnauthorizedCalendarOperationException(
                    messageHelper.getMessage("Uzytkownik_nie_jest_wlascicielem_kalendarza", user.getUserName(), viewCalendarEntity.getName())
            );
        }

        dao.delete(viewCalendarEntity);
        // Cached translations for the deleted id are dropped right after the delete so none are
        // served for it.
        configElementTranslationsCache.invalidateTranslations(
                TranslatedConfigElementType.VIEW_CALENDAR,
                viewCalendarEntity.getId()
        );
    }

    /**
     * Returns a stable share id: the first call stores a random UUID string, and later calls
     * return that same id until deleteViewCalendarShareLink clears it.
     */
    @Override
    public String generateViewCalendarShareLink(Long calendarId, User user) throws ViewCalendarNotFoundException, UnauthorizedCalendarOperationException {
        ViewCalendarEntity viewCalendarEntity = getViewCalendarEntity(calendarId);

        if (!viewCalendarEntity.getOwner().equals(user)) {
            throw new UnauthorizedCalendarOperationException(
                    messageHelper.getMessage("Uzytkownik_nie_jest_wlascicielem_kalendarza", user.getUserName(), viewCalendarEntity.getName())
            );
        }

        if (viewCalendarEntity.getShareLinkId() != null) {
            return viewCalendarEntity.getShareLinkId();
        }

        // A random UUID, unrelated to the calendar id.
        String shareLinkId = UUID.randomUUID().toString();

        viewCalendarEntity.setShareLinkId(shareLinkId);
        dao.update(viewCalendarEntity);

        return shareLinkId;
    }

    /**
     * Entry point for share links, with no user session: the stored owner stands in as the
     * requesting user for the access check in getEventsForViewCalendarByInterval.
     */
    @Override
    public net.fortuna.ical4j.model.Calendar buildIcalCalendarForShareLinkId(String shareLinkId) throws ViewCalendarNotFoundException, IllegalArgumentException, ViewNotFoundException, ResolvingViewVariableTypeException, ViewEventsFetchException, ViewEventsMappingException {
        // A null id is rejected before any query is made.
        if (shareLinkId == null) {
            throw new IllegalArgumentException(messageHelper.getMessage("Nie_podano_wymaganych_parametrow"));
        }

        ViewCalendar viewCalendar = dao.findOneByShareLinkId(shareLinkId)
                .map(calendarMapper::toViewCalendar)
                .orElseThrow(() -> new ViewCalendarNotFoundException(
                        messageHelper.getMessage("Nie_znaleziono_kalendarza_pod_wskazanym_linkiem", shareLinkId)
                ));

        // Null bounds leave the view's date filters as they are. The feed therefore holds the
        // earliest events by start date, up to the 1000-row cap, evaluated in UTC through the
        // four-argument overload.
        List<ViewCalendarEvent> events = this.getEventsForViewCalendarByInterval(viewCalendar, viewCalendar.getOwner(), null, null);

        // The builder receives events that isValidEvent has already filtered.
        return icalCalendarBuilder.buildIcalCalendar(events);
    }

    @Override
    public void deleteViewCalendarShareLink(Long calendarId, User user) throws ViewCalendarNotFoundException, UnauthorizedCalendarOperationException {
        ViewCalendarEntity viewCalendarEntity = getViewCalendarEntity(calendarId);

        if (!viewCalendarEntity.getOwner().equals(user)) {
            throw new UnauthorizedCalendarOperationException(
                    messageHelper.getMessage("Uzytkownik_nie_jest_wlascicielem_kalendarza", user.getUserName(), viewCalendarEntity.getName())
            );
        }

        // Clearing the id makes later lookups by the old id fail with
        // ViewCalendarNotFoundException; a later generate call issues a new UUID.
        viewCalendarEntity.setShareLinkId(null);
        dao.update(viewCalendarEntity);
    }


    @Override
    public List<ViewCalendarEvent> getEventsForViewCalendarByInterval(ViewCalendar viewCalendar, User user, @Nullable OffsetDateTime fromDateTime,
                                                                      @Nullable OffsetDateTime toDateTime) {
        // Convenience overload: without a caller-supplied search form, the view's default search
        // variables are used and times are read in UTC.
        return getEventsForViewCalendarByInterval(
                viewCalendar, user, fromDateTime, toDateTime, null,
                TimeZone.getTimeZone("UTC")
        );
    }

    @Override
    public List<ViewCalendarEvent> getEventsForViewCalendarByInterval(ViewCalendar viewCalendar, User user, @Nullable OffsetDateTime fromDateTime,
                                                                      @Nullable OffsetDateTime toDateTime,
                                                                      @Nullable SearchFormModelDto searchFormModel,
                                                                      TimeZone timeZone)
            throws ViewCalendarNotFoundException, ViewNotFoundException, ResolvingViewVariableTypeException, ViewEventsFetchException,
            ViewEventsMappingException, UnauthorizedCalendarOperationException, ViewNoPermissionException {
        // Caps the number of search rows. Invalid events are filtered after the fetch, so the
        // result can hold fewer than this even when more rows match.
        final int MAX_FETCHED_EVENTS = 1000;

        // Only the argument's id is used; the calendar is reloaded with its shares so that the
        // stored configuration drives the search.
        ViewCalendarEntity viewCalendarEntity = getViewCalendarEntity(viewCalendar.getId(), "shares");

        // A calendar is visible to its owner, to a user named in a share, and to any member of a
        // group named in a share.
        boolean isCalendarSharedToUser = viewCalendarEntity.getShares().stream()
                .anyMatch(share -> user.equals(share.getUser()) || user.getGroups().contains(share.getGroup()));
        if (!viewCalendarEntity.getOwner().equals(user) && !isCalendarSharedToUser) {
            throw new UnauthorizedCalendarOperationException(
                    messageHelper.getMessage("Uzytkownik_nie_ma_uprawnien_do_kalendarza", user.getUserName(), viewCalendarEntity.getName())
            );
        }

        ViewCalendar calendar = calendarMapper.toViewCalendar(viewCalendarEntity);
        // Read through viewService as a ViewDto, whose id, translated name and search variables
        // drive the search below.
        ViewDto view = viewService.getView(calendar.getView().getId());
        if (view == null) {
            throw new ViewNotFoundException(
                    messageHelper.getMessage("Widok_nie_istnieje", calendar.getView().getId()),
                    viewCalendar
            );
        }

        List<AdvanceSearchResult> searchResults = getAdvanceSearchResults(calendar, view, user, MAX_FETCHED_EVENTS, fromDateTime, toDateTime, searchFormModel, timeZone);

        // Each row becomes an event, and isValidEvent drops rows whose dates are missing or whose
        // end comes before the start; the order follows the search's ascending start-variable
        // sort.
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
     * Overwrites the value of an existing translation; an unknown id raises ServiceException.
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

    /**
     * Fills in the translated calendar from viewCalendarId only when the translation does not
     * already name one, so an entity set by the caller wins over the id argument.
     */
    @Override
    public Long addViewCalendarTranslation(Long viewCalendarId, ViewCalendarTranslation viewCalendarTranslation) {
        if (viewCalendarTranslation.getTranslatedEntity() == null) {
            viewCalendarTranslation.setTranslatedEntity(getViewCalendarEntity(viewCalendarId));
        }
        // Validation runs after the entity is resolved, so an unknown calendar id fails with
        // ViewCalendarNotFoundException before the duplicate check.
        validateViewCalendarTranslation(viewCalendarTranslation);

        // The DAO save result is cast to Long and returned as the new translation's id.
        return (Long) viewCalendarTranslationDao.save(viewCalendarTranslation);
    }

    /**
     * Rejects a translation that lacks its calendar or field type, and one for which the DAO
     * already reports a matching translation.
     */
    private void validateViewCalendarTranslation(ViewCalendarTranslation viewCalendarTranslation) {
        if (viewCalendarTranslation.getTranslatedEntity() == null || viewCalendarTranslation.getTranslatedFieldType() == null) {
            throw new ServiceException(messageHelper.getMessage("Jedno_z_wymaganych_pol_jest_puste"));
        }
        if (viewCalendarTranslationDao.translationExists(viewCalendarTranslation)) {
            throw new ServiceException(messageHelper.getMessage("Tlumaczenie_dla_kalendarza_widokowego_juz_istnieje", viewCalendarTranslation.getTranslatedEntity().getId()));
        }
    }

    @Override
    public void deleteViewCalendarTranslationsForLocale(Locale locale) {
        // Loads every translation for the locale and deletes them one by one; nothing happens when
        // the locale has none.
        viewCalendarTranslationDao.findByLocale(locale).forEach(viewCalendarTranslationDao::delete);
    }

    @Override
    public String getViewCalendarTranslation(Long entityId, TranslatedFieldType fieldType) {
        // Uses the locale that Spring's LocaleContextHolder holds for the current thread.
        return getViewCalendarTranslation(entityId, fieldType, LocaleContextHolder.getLocale());
    }

    @Override
    public String getViewCalendarTranslation(Long entityId, TranslatedFieldType fieldType, Locale locale) {
        // Reads through the shared cache; the supplier, which queries the DAO, is handed to the
        // cache to load the value.
        return configElementTranslationsCache.getTranslation(
                locale,
                TranslatedConfigElementType.VIEW_CALENDAR,
                entityId,
                fieldType,
                () -> viewCalendarTranslationDao.getViewCalendarTranslation(entityId, fieldType, locale)
        );
    }

    /**
     * Gets an entity of translation of calendar by id.
     *
     * @param id translation's id
     * @return translation entity
     * @throws ServiceException when translation with given id does not exist
     */
    private ViewCalendarTranslation getViewCalendarTranslationEntity(Long id) {
        return Optional.ofNullable(viewCalendarTranslationDao.get(id))
                .orElseThrow(() -> new ServiceException(messageHelper.getMessage("Tlumaczenie_kalendarza_widokowego_nie_istnieje", id)));
    }

    /**
     * Checks that the event has both start and end dates and does not end before it starts.
     *
     * @param viewCalendarEvent calendar's event
     */
    private boolean isValidEvent(ViewCalendarEvent viewCalendarEvent) {
        // Equal start and end counts as valid, so zero-length events are kept: start and end both
        // at 10:00 pass, while an end of 09:00 with a start of 10:00 is dropped.
        return viewCalendarEvent.getStartDateTimeUTC() != null && viewCalendarEvent.getEndDateTimeUTC() != null
                && (
                viewCalendarEvent.getStartDateTimeUTC().isBefore(viewCalendarEvent.getEndDateTimeUTC()) || viewCalendarEvent.getStartDateTimeUTC().isEqual(viewCalendarEvent.getEndDateTimeUTC())
        );
    }

    /**
     * Builds an AdvanceSearchResult list by given filters.
     *
     * @param calendar        view's calendar object
     * @param view            view's object
     * @param user            user object
     * @param limit           number to limit search results
     * @param fromDateTime    from date to search as a filter
     * @param toDateTime      to date to search as a filter
     * @param searchFormModel filters for searching
     * @return AdvanceSearchResult list
     */
    private List<AdvanceSearchResult> getAdvanceSearchResults(ViewCalendar calendar, ViewDto view, User user, int limit,
                                                              OffsetDateTime fromDateTime, OffsetDateTime toDateTime,
                                                              SearchFormModelDto searchFormModel, TimeZone timeZone) {

        try {
            SearchFormModelDto resolvedSearchFormModel = searchFormModel;
            // Without a caller form, a default form is built from the search variables configured
            // on the view. A form supplied by the caller is changed in place by the two filter
            // calls below.
            if (searchFormModel == null) {
                List<AdvanceSearchVariableTable> searchVariablesForView = advanceProcessSearchDBHelper.getSearchVariablesForView(view.getId());
                resolvedSearchFormModel = viewVariablesToSearchModelMapper.map(searchVariablesForView);
            }

            // The lower bound goes onto the end-date variable and the upper bound onto the
            // start-date variable. A row is thus kept when its event ends after the interval
            // starts and begins before the interval ends, that is, when it overlaps the interval.
            addStartDateFilterToSearchFormModel(resolvedSearchFormModel, calendar, fromDateTime, view.getTranslatedName(), timeZone);
            addEndDateFilterToSearchFormModel(resolvedSearchFormModel, calendar.getVariableIdStartDateTime(), toDateTime, view.getTranslatedName(), timeZone);

            // Returns the first page, from offset 0, of at most limit rows, sorted ascending by
            // the start-date variable.
            return advanceProcessSearchService.searchView(
                    resolvedSearchFormModel, view.getId(), user.getUserName(), 0, limit,
                    calendar.getVariableIdStartDateTime(), SortDirection.ASC, false
            ).getData();
        } catch (ResolvingViewVariableTypeException e) {
            // Rethrown unchanged, ahead of the generic catch, so a failure to resolve a view
            // variable is not wrapped as ViewEventsFetchException.
            throw e;
        } catch (NoPermissionException e) {
            // A permission failure from the search becomes ViewNoPermissionException for this
            // calendar.
            log.info("No permission for view", e);
            throw new ViewNoPermissionException(messageHelper.getMessage("Brak_uprawnien_do_widoku_na_ktorym_zbudowany_jest_kalendarz"), calendar);
        } catch (Exception e) {
            // Any other failure is logged and reported as ViewEventsFetchException, with the
            // calendar and view ids in the message.
            log.info("Error on fetching events from view", e);
            throw new ViewEventsFetchException(
                    messageHelper.getMessage("Blad_przy_pobieraniu_wydarzen_kalendarza_widokowego", calendar.getId(), view.getId()),
                    calendar
            );
        }
    }

    /**
     * Adds a filter for the start date of an event based on the calendar and view configuration
     * to the provided SearchFormModelDto.
     *
     * @param searchFormModel the SearchFormModelDto to add the start date filter to
     * @param viewCalendar    the calendar to add the start date from
     * @param fromDateTime    the base date and time from which the filter will be applied
     * @param viewName        the name of the view, used for error messages
     * @throws ResolvingViewVariableTypeException if the type of the view variable cannot be resolved
     */
    private void addStartDateFilterToSearchFormModel(SearchFormModelDto searchFormModel, ViewCalendar viewCalendar,
                                                     OffsetDateTime fromDateTime, String viewName, TimeZone timeZone) {

        // The lower bound targets the event's end: the end variable when one is set, otherwise the
        // start variable.
        String variableIdEndDateTime = StringUtils.isNotBlank(viewCalendar.getVariableIdEndDateTime())
                ? viewCalendar.getVariableIdEndDateTime()
                : viewCalendar.getVariableIdStartDateTime();

        // For duration calendars the end lies start plus duration, so the bound moves back by that
        // duration: a from of 10:00 with 90 minutes becomes 08:30, which keeps an event that
        // started at 09:00 and is still running.
        if (fromDateTime != null && viewCalendar.getDurationMinutes() != null) {
            fromDateTime = fromDateTime.minusMinutes(viewCalendar.getDurationMinutes());
        }

        // Header fields are matched case-insensitively by their value; anything that matches no
        // header is treated as a process variable id.
        Optional<ProcessHeaderFieldType> headerType = Arrays.stream(ProcessHeaderFieldType.values())
                .filter(header -> header.getValue().equalsIgnoreCase(variableIdEndDateTime))
                .findFirst();

        if (headerType.isPresent()) {
            // Each of the four date headers maps to its own date model in the form; any other
            // header type raises ResolvingViewVariableTypeException.
            switch (headerType.get()) {
                case PROCESS_START_DATE -> updateStartDateFilter(
                        searchFormModel.getProcessDetailsSearchModel().getCreatedDate(), fromDateTime, timeZone
                );
                case PROCESS_FINISH_DATE -> updateStartDateFilter(
                        searchFormModel.getProcessDetailsSearchModel().getFinishedDate(), fromDateTime, timeZone
                );
                case ACTIVITY_START_DATE -> updateStartDateFilter(
                        searchFormModel.getActivityDetailsSearchModel().getCreatedDate(), fromDateTime, timeZone
                );
                case ACTIVITY_FINISH_DATE -> updateStartDateFilter(
                        searchFormModel.getActivityDetailsSearchModel().getFinishedDate(), fromDateTime, timeZone
                );
                default -> {
                    throw new ResolvingViewVariableTypeException(
                            messageHelper.getMessage("Nie_mozna_okreslic_typu_zmiennej_widoku", variableIdEndDateTime, viewName)
                    );
                }
            }
        } else {
            // Process variables are matched by exact id; if the form has no variable with that id,
            // ResolvingViewVariableTypeException is raised.
            VariableSearchModelDto processVariable = searchFormModel.getProcessVariablesSearchModel().getVariables().stream()
                    .filter(variable -> variable.getId().equals(variableIdEndDateTime))
                    .findFirst()
                    .orElseThrow(() -> new ResolvingViewVariableTypeException(
                            messageHelper.getMessage("Nie_mozna_okreslic_typu_zmiennej_widoku", variableIdEndDateTime, viewName)
                    ));

            // The variable's value model carries the date range to narrow.
            updateStartDateFilter(processVariable.getValue(), fromDateTime, timeZone);
        }
    }

    /**
     * Updates the start date filter in the given value search model with the provided date and time.
     *
     * @param valueSearchModel the value search model to update
     * @param fromDateTime     the date and time to set as the start date filter (default timezone UTC)
     */
    protected void updateStartDateFilter(ValueSearchModelDto valueSearchModel, OffsetDateTime fromDateTime) {
        // Delegates with UTC as the zone for parsing the existing from value.
        updateStartDateFilter(valueSearchModel, fromDateTime, TimeZone.getTimeZone("UTC"));
    }

    /**
     * Updates the start date filter in the given value search model with the provided date and time.
     *
     * @param valueSearchModel the value search model to update
     * @param fromDateTime     the date and time to set as the start date filter
     * @param timeZone         the time zone used to evaluate searchings and value search model
     */
    protected void updateStartDateFilter(ValueSearchModelDto valueSearchModel, OffsetDateTime fromDateTime,
                                         TimeZone timeZone) {

        // When no lower bound is requested, the form is left untouched, including its range flag.
        if (fromDateTime == null) {
            return;
        }

        // An exact-value filter takes precedence: the range is set only when no single value is
        // filtered.
        if (StringUtils.isBlank(valueSearchModel.getValue())) {
            valueSearchModel.setRangeActive(true);
            // The current from string is parsed in the given zone and compared with the local part
            // of fromDateTime.
            LocalDateTime currentFromDateTime = calendarHelper.getLocalDateTimeFromString(valueSearchModel.getFrom(), timeZone);
            // Keeps the later of the two bounds so an existing, narrower filter is not widened: if
            // the existing from is already after fromDateTime, it stays.
            if (currentFromDateTime == null || currentFromDateTime.isBefore(fromDateTime.toLocalDateTime())) {
                // Only the date part is written, so the time of day of fromDateTime is dropped.
                valueSearchModel.setFrom(fromDateTime.format(DateTimeFormatter.ISO_LOCAL_DATE));
            }
        }
    }

    /**
     * Adds an end date filter to the given SearchFormModelDto based on the provided parameters.
     *
     * @param searchFormModel  the SearchFormModelDto to add the end date filter to
     * @param variableIdStartDate the ID of the start date variable
     * @param toDateTime       the end date and time filter to be applied
     * @param viewName         the name of the view, used for error messages
     * @throws ResolvingViewVariableTypeException if the type of the variable cannot be resolved
     */
    private void addEndDateFilterToSearchFormModel(SearchFormModelDto searchFormModel, String variableIdStartDate,
                                                   OffsetDateTime toDateTime, String viewName, TimeZone timeZone) {

        // The upper bound always targets the start-date variable, since an event that begins after
        // toDateTime cannot overlap the interval.
        Optional<ProcessHeaderFieldType> headerType = Arrays.stream(ProcessHeaderFieldType.values())
                .filter(header -> header.getValue().equalsIgnoreCase(variableIdStartDate))
                .findFirst();

        if (headerType.isPresent()) {
            switch (headerType.get()) {
                case PROCESS_START_DATE -> updateEndDateFilter(
                        searchFormModel.getProcessDetailsSearchModel().getCreatedDate(),
                        toDateTime, timeZone
                );
                case PROCESS_FINISH_DATE -> updateEndDateFilter(
                        searchFormModel.getProcessDetailsSearchModel().getFinishedDate(),
                        toDateTime, timeZone
                );
                case ACTIVITY_START_DATE -> updateEndDateFilter(
                        searchFormModel.getActivityDetailsSearchModel().getCreatedDate(),
                        toDateTime, timeZone
                );
                case ACTIVITY_FINISH_DATE -> updateEndDateFilter(
                        searchFormModel.getActivityDetailsSearchModel().getFinishedDate(),
                        toDateTime, timeZone
                );
                default -> {
                    throw new ResolvingViewVariableTypeException(
                            messageHelper.getMessage("Nie_mozna_okreslic_typu_zmiennej_widoku", variableIdStartDate, viewName)
                    );
                }
            }
        } else {
            // Matched by exact id, as in the start filter; a missing variable raises
            // ResolvingViewVariableTypeException.
            VariableSearchModelDto processVariable = searchFormModel.getProcessVariablesSearchModel().getVariables().stream()
                    .filter(variable -> variable.getId().equals(variableIdStartDate))
                    .findFirst()
                    .orElseThrow(() -> new ResolvingViewVariableTypeException(
                            messageHelper.getMessage("Nie_mozna_okreslic_typu_zmiennej_widoku", variableIdStartDate, viewName)
                    ));

            // Narrows the upper end of this variable's date range.
            updateEndDateFilter(processVariable.getValue(), toDateTime, timeZone);
        }
    }

    /**
     * Updates the end date filter in the given value search model with the provided date and time.
     *
     * @param valueSearchModel the value search model to update
     * @param toDateTime   the date and time to set as the end date filter
     */
    protected void updateEndDateFilter(ValueSearchModelDto valueSearchModel, OffsetDateTime toDateTime) {
        // Delegates with UTC as the zone for parsing the existing to value.
        updateEndDateFilter(valueSearchModel, toDateTime, TimeZone.getTimeZone("UTC"));
    }

    /**
     * Updates the end date filter in the given value search model with the provided date and time.
     *
     * @param valueSearchModel the value search model to update
     * @param toDateTime   the date and time to set as the end date filter
     * @param timeZone         the time zone used to evaluate searchings and value search model
     */
    protected void updateEndDateFilter(ValueSearchModelDto valueSearchModel, OffsetDateTime toDateTime,
                                       TimeZone timeZone) {

        // When no upper bound is requested, the form is left as it is.
        if (toDateTime == null) {
            return;
        }

        // Parsed before the blank-value check but used only inside it.
        LocalDateTime currentToDateTime = calendarHelper.getLocalDateTimeFromString(valueSearchModel.getTo(), timeZone);

        if (StringUtils.isBlank(valueSearchModel.getValue())) {
            valueSearchModel.setRangeActive(true);
            // Keeps the earlier of the two bounds, the mirror of updateStartDateFilter, so an
            // existing tighter limit survives.
            if (currentToDateTime == null
                    || currentToDateTime.isAfter(toDateTime.toLocalDateTime()))
            {
                // Written as a date only; the time of day of toDateTime is dropped.
                valueSearchModel.setTo(toDateTime.format(DateTimeFormatter.ISO_LOCAL_DATE));
            }
        }
    }

    /**
     * Builds a ViewCalendarEvent from a given AdvanceSearchResult.
     *
     * @param searchResult the AdvanceSearchResult containing the event data
     * @param calendar     the calendar configuration to use for building the event
     * @return the constructed ViewCalendarEvent
     * @throws ViewEventsMappingException if required start or end date variables are missing
     */
    private ViewCalendarEvent buildEventFromSearchResult(AdvanceSearchResult searchResult, ViewCalendar calendar, TimeZone timeZone) {
        // The start variable must be among the row's variables by exact name; otherwise
        // ViewEventsMappingException is thrown inside the stream and aborts the whole fetch.
        AdvanceSearchResult.AdvanceVariable startDateVariable = searchResult.getAlVariables().stream()
                .filter(variable -> variable.getName().equals(calendar.getVariableIdStartDateTime()))
                .findFirst()
                .orElseThrow(() -> new ViewEventsMappingException(
                        messageHelper.getMessage("Blad_przy_przetwarzaniu_wydarzen_kalendarza_widokowego", calendar.getId(), calendar.getView().getId()),
                        calendar
                ));

        // Duration calendars have no end variable, so the start variable's value serves as the
        // base for the end.
        String variableEnd = StringUtils.isNotBlank(calendar.getVariableIdEndDateTime())
                ? calendar.getVariableIdEndDateTime()
                : calendar.getVariableIdStartDateTime();

        AdvanceSearchResult.AdvanceVariable endDateVariable = searchResult.getAlVariables().stream()
                .filter(variable -> variable.getName().equals(variableEnd))
                .findFirst()
                .orElseThrow(() -> new ViewEventsMappingException(
                        messageHelper.getMessage("Blad_przy_przetwarzaniu_wydarzen_kalendarza_widokowego", calendar.getId(), calendar.getView().getId()),
                        calendar
                ));

        // Both values are parsed in the given zone; a null result is carried on, and isValidEvent
        // later drops the event.
        LocalDateTime startDateTimeUTC = calendarHelper.getLocalDateTimeFromString(startDateVariable.getValue(), timeZone);
        LocalDateTime endDateTimeUTC = calendarHelper.getLocalDateTimeFromString(endDateVariable.getValue(), timeZone);
        // With a duration set, the end becomes the base plus the resolved minutes: a start of
        // 10:00 with 45 minutes gives an end of 10:45. A null base stays null.
        if (calendar.getDurationMinutes() != null && endDateTimeUTC != null) {
            long durationMinutes = eventDurationResolver.resolveCalendarDurationMinutes(calendar);
            endDateTimeUTC = endDateTimeUTC.plusMinutes(durationMinutes);
        }

        // Every variable of the row is copied onto the event, not only those the templates use.
        List<CalendarVariable> variables = searchResult.getAlVariables().stream()
                .map(CalendarVariable::new)
                .toList();

        // The translated calendar name for the current thread's locale is passed to each name
        // template.
        String translatedCalendarName = getViewCalendarTranslation(calendar.getId(), TranslatedFieldType.NAME);

        // The main title is always built; the month, week and day titles reuse it when their
        // templates are blank.
        String title = calendarHelper.buildEventNameFromTemplate(
                calendar.getNameTemplate(), searchResult, translatedCalendarName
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

        // processKey is derived for every row, while activityKey is derived only when the row
        // carries a non-blank activity id and stays null otherwise.
        String processKey = shaKey.get(searchResult.getProcessId());
        String activityKey = StringUtils.isNotBlank(searchResult.getActivityId()) ? shaKey.get(searchResult.getActivityId()) : null;

        // The event is executable when any action on the row is of type OpenActivity.
        boolean canBeExecuted = searchResult.getActions().stream()
                .anyMatch(action -> action.getType().equals(ViewResultAction.ViewResultActionType.OpenActivity));

        // allDay comes from the calendar, not from the row, so all events of one calendar share
        // it.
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

}
