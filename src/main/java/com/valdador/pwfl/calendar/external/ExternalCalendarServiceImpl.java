/*
 * Manages calendars fed from a remote iCal address: creation, update and deletion guarded by
 * ownership checks, reading events for an interval, per-locale field translations and share links
 * that export events as iCal. Reading events is the main path: access is checked, the calendar is
 * resynced once its interval has elapsed, stored events in the range are loaded, and recurring
 * ones are expanded into single occurrences. A sync downloads the feed, parses it with ical4j and
 * replaces the calendar's stored events. The inherited dao must be injected through setDao,
 * because the generated constructor covers only the fields declared here.
 */
package com.valdador.pwfl.calendar.external;

import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.calendar.Calendar;
import com.valdador.pwfl.calendar.CalendarType;
import com.valdador.pwfl.calendar.ExternalCalendar;
import com.valdador.pwfl.calendar.calendarSet.CalendarSetService;
import com.valdador.pwfl.calendar.calendarSet.domain.CalendarId;
import com.valdador.pwfl.calendar.event.ExternalCalendarEvent;
import com.valdador.pwfl.calendar.event.ExternalCalendarEventEntity;
import com.valdador.pwfl.calendar.event.ExternalCalendarEventEntityDao;
import com.valdador.pwfl.calendar.exception.EmptyPropertyCalendarException;
import com.valdador.pwfl.calendar.exception.ExternalCalendarNotFoundException;
import com.valdador.pwfl.calendar.exception.ExternalCalendarSyncException;
import com.valdador.pwfl.calendar.exception.IllegalArgumentCalendarException;
import com.valdador.pwfl.calendar.exception.UnauthorizedCalendarOperationException;
import com.valdador.pwfl.calendar.external.api.ExternalCalendarService;
import com.valdador.pwfl.calendar.recurrence.DateOccurrence;
import com.valdador.pwfl.calendar.recurrence.RecurrenceDateResolver;
import com.valdador.pwfl.calendar.support.IcalCalendarBuilder;
import com.valdador.pwfl.i18n.MessageHelperBean;
import com.valdador.pwfl.translation.ConfigElementTranslationsCache;
import com.valdador.pwfl.translation.TranslatedConfigElementType;
import com.valdador.pwfl.translation.configElements.TranslatedFieldType;
import com.valdador.pwfl.util.EditableServiceImpl;
import com.valdador.pwfl.util.exception.ServiceException;

import java.io.StringReader;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;
import java.util.stream.Stream;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import net.fortuna.ical4j.data.CalendarBuilder;
import net.fortuna.ical4j.model.TimeZoneRegistry;
import net.fortuna.ical4j.model.TimeZoneRegistryFactory;

import org.jetbrains.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import static java.util.Optional.ofNullable;
import static org.apache.commons.lang3.StringUtils.isBlank;

@Service
@Transactional
@Slf4j
@AllArgsConstructor(onConstructor = @__(@Autowired))
class ExternalCalendarServiceImpl
        extends EditableServiceImpl<ExternalCalendarEntity, Long, ExternalCalendarEntityDao>
        implements ExternalCalendarService {

    /**
     * Used by shouldSyncCalendar whenever a calendar has no sync interval of its own.
     */
    private static final int DEFAULT_SYNC_INTERVAL_MINUTES = 60;
    /**
     * Enforced by validateCalendar on create and update; a null interval passes validation and
     * falls back to the default.
     */
    static final int MIN_SYNC_INTERVAL_MINUTES_VALUE = 10;

    private final ExternalCalendarMapper calendarMapper;
    private final MessageHelperBean messageHelper;
    private final ExternalCalendarEventEntityDao externalCalendarEventEntityDao;
    private final ICalRestService iCalRestService;
    private final ICalParserService iCalParserService;
    private final RecurrenceDateResolver recurrenceDateResolver;
    private final ExternalCalendarTranslationDao externalCalendarTranslationDao;
    private final ConfigElementTranslationsCache configElementTranslationsCache;
    /**
     * Built once per service instance rather than injected; Lombok's constructor skips initialised
     * final fields. It resolves event time zone ids during recurrence expansion, while a sync uses
     * the registry of its own CalendarBuilder.
     */
    private final TimeZoneRegistry timeZoneRegistry = TimeZoneRegistryFactory.getInstance().createRegistry();
    private final CalendarSetService calendarSetService;
    private final IcalCalendarBuilder icalCalendarBuilder;

    /**
     * The dao field belongs to the base class, so it is set here rather than by the constructor.
     */
    @Autowired
    public void setDao(ExternalCalendarEntityDao dao) {
        this.dao = dao;
    }

    @Override
    public CalendarType calendarType() {
        return CalendarType.EXTERNAL;
    }

    @Override
    public List<ExternalCalendar> getCalendars(User user) {
        // Only maps what the DAO returns for this user; no access check is applied here.
        return dao.findByUser(user)
                .stream()
                .map(calendarMapper::toExternalCalendar)
                .toList();
    }

    /**
     * Returns external calendar by id
     *
     * @param id   id of the calendar
     * @param user requesting user
     * @return external calendar
     * @throws ExternalCalendarNotFoundException
     */
    @Override
    public ExternalCalendar getCalendar(Long id, User user) {
        // A missing id fails with not-found before any access check runs.
        ExternalCalendarEntity externalCalendarEntity = getExternalCalendarEntity(id);

        // Access is granted to the owner, to a direct or group share, or through a calendar set
        // containing this calendar.
        if (!hasAccessToCalendar(externalCalendarEntity, user))
            throw new UnauthorizedCalendarOperationException(
                    messageHelper.getMessage("Uzytkownik_nie_ma_uprawnien_do_kalendarza", user.getUserName(), externalCalendarEntity.getName()));

        return calendarMapper.toExternalCalendar(externalCalendarEntity);
    }

    /**
     * Creates new external calendar.
     *
     * @throws IllegalArgumentCalendarException if given argument has illegal property
     * @see EmptyPropertyCalendarException
     * @see IllegalArgumentCalendarException
     */
    @Override
    public ExternalCalendar createCalendar(Calendar calendar) throws EmptyPropertyCalendarException, IllegalArgumentCalendarException {
        // Any argument that is not an ExternalCalendar fails with ClassCastException before
        // validation.
        ExternalCalendar externalCalendar = (ExternalCalendar) calendar;
        validateCalendar(externalCalendar);
        ExternalCalendarEntity externalCalendarEntity = calendarMapper.toExternalCalendarEntity(externalCalendar);
        externalCalendarEntity.setUrl(normalizeUrl(externalCalendarEntity.getUrl()));
        dao.save(externalCalendarEntity);
        return calendarMapper.toExternalCalendar(externalCalendarEntity);
    }

    /**
     * Updates existing external calendar with given id.
     *
     * @throws ExternalCalendarNotFoundException       when there is no external calendar with specified id.
     * @throws UnauthorizedCalendarOperationException  when user is not the owner of calendar.
     * @throws EmptyPropertyCalendarException          when user passes empty calendar property.
     * @throws IllegalArgumentCalendarException        when user passes illegal argument.
     * @see EmptyPropertyCalendarException
     * @see IllegalArgumentCalendarException
     */
    @Override
    public ExternalCalendar updateCalendar(long id, Calendar calendar)
            throws ExternalCalendarNotFoundException, UnauthorizedCalendarOperationException, EmptyPropertyCalendarException, IllegalArgumentCalendarException {
        ExternalCalendar externalCalendar = (ExternalCalendar) calendar;
        // Loaded before validation, so an unknown id reports not-found even when the payload is
        // also invalid.
        ExternalCalendarEntity externalCalendarEntity = getExternalCalendarEntity(id);

        validateCalendar(externalCalendar);

        // The check compares the stored owner with the owner carried in the payload, so the owner
        // can never be changed through an update.
        if (!externalCalendarEntity.getOwner().equals(externalCalendar.getOwner())) {
            throw new UnauthorizedCalendarOperationException(
                    messageHelper.getMessage("Uzytkownik_nie_jest_wlascicielem_kalendarza", externalCalendar.getOwner().getUserName(), externalCalendarEntity.getName()));
        }

        // validateCalendar has already rejected blank names and URLs, so neither trim call sees
        // null.
        externalCalendarEntity.setName(externalCalendar.getName().trim());
        externalCalendarEntity.setUrl(normalizeUrl(externalCalendar.getUrl().trim()));
        externalCalendarEntity.setColor(externalCalendar.getColor());
        // Null is stored as is, which makes later sync checks use the 60-minute default.
        externalCalendarEntity.setSyncIntervalMinutes(externalCalendar.getSyncIntervalMinutes());

        dao.update(externalCalendarEntity);
        // Cached translations for this calendar are dropped so later lookups reload them after the
        // edit.
        configElementTranslationsCache.invalidateTranslations(TranslatedConfigElementType.EXTERNAL_CALENDAR, externalCalendarEntity.getId());
        return calendarMapper.toExternalCalendar(externalCalendarEntity);
    }

    /**
     * Checks run in a fixed order and the first failure is thrown: name, owner, URL, then
     * interval. For example an interval of 5 is rejected, while 10 or null is accepted.
     */
    private void validateCalendar(ExternalCalendar externalCalendar) {
        if (isBlank(externalCalendar.getName())) {
            throw new EmptyPropertyCalendarException("name",
                    messageHelper.getMessage("Nie_zdefiniowano_wymaganego_pola", messageHelper.getMessage("Nazwa")),
                    externalCalendar);
        }

        if (externalCalendar.getOwner() == null)
            throw new IllegalArgumentCalendarException(messageHelper.getMessage("Wlasciciel_kalendarza_musi_byc_zdefiniowany"), externalCalendar);

        if (isBlank(externalCalendar.getUrl()))
            throw new EmptyPropertyCalendarException("url",
                    messageHelper.getMessage("Nie_zdefiniowano_wymaganego_pola", messageHelper.getMessage("Adres_url")), externalCalendar);

        if (externalCalendar.getSyncIntervalMinutes() != null && externalCalendar.getSyncIntervalMinutes() < MIN_SYNC_INTERVAL_MINUTES_VALUE)
            throw new IllegalArgumentCalendarException(
                    messageHelper.getMessage("Minimalny_czas_miedzy_synchronizacjami_wynosi", MIN_SYNC_INTERVAL_MINUTES_VALUE)
                    ,externalCalendar);

    }

    private String normalizeUrl(String url) {
        // Blank input, including null, is returned unchanged.
        if (isBlank(url)) {
            return url;
        }

        String normalizedUrl = url.trim();
        if (normalizedUrl.startsWith("webcal://")) {
            normalizedUrl =  normalizedUrl.replaceFirst("^webcal://", "https://");
        }

        return normalizedUrl;
    }


    /**
     * Deletes existing external calendar with given id.
     *
     * @throws ExternalCalendarNotFoundException      when there is no external calendar with specified id.
     * @throws UnauthorizedCalendarOperationException when user is not the owner of calendar.
     */
    @Override
    public void deleteCalendar(Long id, User user) throws ExternalCalendarNotFoundException, UnauthorizedCalendarOperationException {
        // Deletion requires ownership; access by share or calendar set is not enough.
        ExternalCalendarEntity externalCalendarEntity = getExternalCalendarEntity(id);

        if (!externalCalendarEntity.getOwner().equals(user)) {
            throw new UnauthorizedCalendarOperationException(
                    messageHelper.getMessage("Uzytkownik_nie_jest_wlascicielem_kalendarza", user.getUserName(), externalCalendarEntity.getName()));
        }

        // After the row is deleted, its cached translations and its membership in every calendar
        // set are removed as well.
        dao.delete(externalCalendarEntity);
        configElementTranslationsCache.invalidateTranslations(TranslatedConfigElementType.EXTERNAL_CALENDAR, externalCalendarEntity.getId());
        calendarSetService.deleteCalendarFromAllSets(new CalendarId(id, calendarType()), user);
    }

    /**
     * Synchronizes selected calendar.
     *
     * @throws ExternalCalendarSyncException     when synchronization goes wrong.
     * @throws ExternalCalendarNotFoundException when there is no external calendar with specified id.
     */
    @Override
    public void syncCalendar(Long id) throws ExternalCalendarSyncException, ExternalCalendarNotFoundException {
        ExternalCalendarEntity externalCalendarEntity = getExternalCalendarEntity(id);
        syncCalendar(externalCalendarEntity);
    }

    /**
     * Any failure while fetching, parsing, mapping or saving is wrapped in
     * ExternalCalendarSyncException, carrying the calendar mapped to its API form.
     */
    private void syncCalendar(ExternalCalendarEntity externalCalendarEntity) throws ExternalCalendarSyncException {
        try {
            String iCal = iCalRestService.getICal(externalCalendarEntity.getUrl());
            StringReader stringReader = new StringReader(iCal);
            CalendarBuilder calendarBuilder = new CalendarBuilder();
            net.fortuna.ical4j.model.Calendar calendar = calendarBuilder.build(stringReader);
            // This local registry shadows the field so that time zones defined inside the
            // downloaded feed are used while parsing its events.
            TimeZoneRegistry timeZoneRegistry = calendarBuilder.getRegistry();
            List<ExternalCalendarEventEntity> events = iCalParserService.getEvents(calendar, timeZoneRegistry)
                    .stream()
                    .map(iCalEvent -> calendarMapper.toExternalCalendarEventEntity(iCalEvent, externalCalendarEntity))
                    .toList();
            // Old events are removed only after download and parsing succeed, so a failed fetch
            // leaves the previously synced events in place; removing before saving replaces the
            // events instead of appending duplicates.
            externalCalendarEventEntityDao.removeAllByCalendarId(externalCalendarEntity.getId());
            externalCalendarEntity.setEvents(events);
            events.forEach(externalCalendarEventEntityDao::save);
            // The sync time is recorded only after the events are saved, so a failed sync leaves
            // it unchanged and the next read tries again.
            externalCalendarEntity.setLastSyncTimeUtc(Instant.now().atOffset(ZoneOffset.UTC).toLocalDateTime());
            dao.update(externalCalendarEntity);
        } catch (Exception e) {
            throw new ExternalCalendarSyncException(messageHelper.getMessage("Blad_podczas_synchronizacji_kalendarza"),
                    e, calendarMapper.toExternalCalendar(externalCalendarEntity));
        }
    }

    /**
     * Fetches events for the external calendar by specified interval.
     *
     * @param calendarId   the external calendar identifier
     * @param user         current user
     * @return events of the calendar within the interval
     * @throws ExternalCalendarNotFoundException
     * @throws UnauthorizedCalendarOperationException
     */
    @Override
    public List<ExternalCalendarEvent> getEventsForExternalCalendarByInterval(Long calendarId, User user,
                                                                              OffsetDateTime fromDateTime, OffsetDateTime toDateTime,
                                                                              TimeZone timeZone)
            throws ExternalCalendarNotFoundException, UnauthorizedCalendarOperationException {
        // The shares association is fetched up front because hasAccessToCalendar iterates it.
        ExternalCalendarEntity externalCalendarEntity = getExternalCalendarEntity(calendarId, "shares");
        if (!hasAccessToCalendar(externalCalendarEntity, user))
            throw new UnauthorizedCalendarOperationException(
                    messageHelper.getMessage("Uzytkownik_nie_ma_uprawnien_do_kalendarza", user.getUserName(), externalCalendarEntity.getName()));

        // A due sync runs inside the read; if it fails, the ExternalCalendarSyncException aborts
        // the read as well.
        if (shouldSyncCalendar(externalCalendarEntity))
            syncCalendar(externalCalendarEntity);

        ExternalCalendar externalCalendar = calendarMapper.toExternalCalendar(externalCalendarEntity);

        // The DAO selects stored events in the interval; events with a recurrence pattern are then
        // expanded into one event per occurrence, and the rest pass through as they are.
        List<ExternalCalendarEvent> resultEvents = externalCalendarEventEntityDao.getEventsForExternalCalendarByInterval(calendarId, fromDateTime, toDateTime)
                .stream()
                .map(calendarMapper::toExternalCalendarEvent)
                .flatMap(event -> {
                    if (event.getRecurrencePattern() == null) {
                        return Stream.of(event);
                    }

                    return resolveRecurrentEvent(event, fromDateTime, toDateTime, timeZone).stream();
                })
                .map(event -> {
                    // Every returned event, including generated occurrences, is pointed at the
                    // same ExternalCalendar instance.
                    event.setCalendar(externalCalendar);
                    return event;
                })
                .toList();

        return resultEvents;
    }

    /**
     * With no recorded sync the calendar is always due. Example: last sync at 10:00 with a null
     * interval gives 10:00 + 60 = 11:00, so a read at 11:00 does not sync and one at 11:01 does.
     */
    private boolean shouldSyncCalendar(ExternalCalendarEntity externalCalendarEntity) {
        if (externalCalendarEntity.getLastSyncTimeUtc() == null) {
            return true;
        }

        int minutesInterval = ofNullable(externalCalendarEntity.getSyncIntervalMinutes()).orElse(DEFAULT_SYNC_INTERVAL_MINUTES);
        // Both sides are UTC date-times without an offset, so they compare directly.
        return externalCalendarEntity.getLastSyncTimeUtc().plusMinutes(minutesInterval)
                .isBefore(Instant.now().atOffset(ZoneOffset.UTC).toLocalDateTime());
    }

    /**
     * The stored event's time zone id and its pattern drive the resolver, which also receives the
     * request interval and the user's time zone, possibly null.
     */
    private List<ExternalCalendarEvent> resolveRecurrentEvent(ExternalCalendarEvent event,
                                                              OffsetDateTime fromDateTime, OffsetDateTime toDateTime,
                                                              TimeZone userTimeZone) {
        TimeZone timeZone = timeZoneRegistry.getTimeZone(event.getTimeZone());
        List<DateOccurrence> occurrences = recurrenceDateResolver.getOccurrences(event.getStartDateTimeUTC(), event.getEndDateTimeUTC(),
                event.isAllDay(), timeZone, event.getRecurrencePattern(), fromDateTime, toDateTime, userTimeZone);

        // Each occurrence keeps the stored event's id, title and description but gets its own
        // start, end and all-day flag; other fields such as the recurrence pattern and time zone
        // are not copied.
        return occurrences.stream()
                .<ExternalCalendarEvent>map(occurrence ->
                        ExternalCalendarEvent.builder()
                                .id(event.getId())
                                .title(event.getTitle())
                                .description(event.getDescription())
                                .startDateTimeUTC(occurrence.getStartDateTimeUTC())
                                .endDateTimeUTC(occurrence.getEndDateTimeUTC())
                                .allDay(occurrence.isAllDay())
                                .build())
                .toList();
    }

    /**
     * Find list of ExternalCalendarTranslation entities with specified locale.
     *
     * @param locale locale to filter
     * @param joins  joined entities
     * @return list of ExternalCalendarTranslation entities
     */
    @Override
    public List<ExternalCalendarTranslation> getExternalCalendarTranslationsForLocale(Locale locale, String... joins) {
        // Delegates directly; each join name is passed on to the DAO for fetching.
        return externalCalendarTranslationDao.findByLocale(locale, joins);
    }

    /**
     * Update ExternalCalendarTranslation entity.
     *
     * @param id ExternalCalendarTranslation id
     * @param newValue new value for ExternalCalendarTranslation
     *
     * @throws ServiceException when external calendar translation with given id does not exist
     */
    @Override
    public void updateExternalCalendarTranslation(Long id, String newValue) {
        // A missing translation id fails with ServiceException before the value is changed.
        ExternalCalendarTranslation externalCalendarTranslation = getExternalCalendarTranslationEntity(id);
        externalCalendarTranslation.setValue(newValue);
        externalCalendarTranslationDao.update(externalCalendarTranslation);
    }

    /**
     * Delete ExternalCalendarTranslation entity.
     *
     * @param id ExternalCalendarTranslation id
     *
     * @throws ServiceException when external calendar translation with given id does not exist
     */
    @Override
    public void deleteExternalCalendarTranslation(Long id) {
        ExternalCalendarTranslation externalCalendarTranslation = getExternalCalendarTranslationEntity(id);
        externalCalendarTranslationDao.delete(externalCalendarTranslation);
    }

    /**
     * Add new ExternalCalendarTranslation entity.
     *
     * @param externalCalendarTranslation new ExternalCalendarTranslation to save
     * @return id of added external calendar translation
     *
     * @throws ServiceException when translated external calendar doesn't exist
     *                          or translation of given external calendar.translatedFieldType already exists
     */
    @Override
    public Long addExternalCalendarTranslation(Long externalCalendarId, ExternalCalendarTranslation externalCalendarTranslation) {
        // A translated entity already set on the request wins, and externalCalendarId is then
        // ignored; otherwise the id is loaded and an unknown id fails with not-found.
        if (externalCalendarTranslation.getTranslatedEntity() == null) {
            externalCalendarTranslation.setTranslatedEntity(getExternalCalendarEntity(externalCalendarId));
        }
        // Validation runs after the entity is filled in, so the duplicate check sees the real
        // calendar.
        validateExternalCalendarTranslation(externalCalendarTranslation);
        return externalCalendarTranslationDao.save(externalCalendarTranslation);
    }

    @Override
    public void deleteExternalCalendarTranslationsForLocale(Locale locale) {
        // Each translation of the locale is deleted one at a time through the DAO.
        externalCalendarTranslationDao.findByLocale(locale)
                .forEach(externalCalendarTranslationDao::delete);
    }

    /**
     * Returns events of the given external calendar within the specified interval.
     *
     * @return events of the calendar
     */
    @Override
    public List<ExternalCalendarEvent> getEventsForCalendarByInterval(Long calendarId, User user, @Nullable OffsetDateTime fromDateTime, @Nullable OffsetDateTime toDateTime) {
        // Passes no user time zone, so recurrence expansion receives null for it; both interval
        // bounds may be null.
        return getEventsForExternalCalendarByInterval(calendarId, user, fromDateTime, toDateTime, null);
    }

    @Override
    public String getCalendarTranslation(Long entityId, TranslatedFieldType fieldType) {
        // Uses the locale bound to the current thread by Spring's LocaleContextHolder.
        return getCalendarTranslation(entityId, fieldType, LocaleContextHolder.getLocale());
    }

    @Override
    public void resetExternalCalendarSyncedEvents(long calendarId) {
        ExternalCalendarEntity externalCalendar = getExternalCalendarEntity(calendarId);
        // Clearing the sync time makes the next events read resync, because shouldSyncCalendar
        // treats a null time as always due.
        externalCalendar.setLastSyncTimeUtc(null);
        dao.update(externalCalendar);
        externalCalendarEventEntityDao.removeAllByCalendarId(calendarId);
    }

    @Override
    public String getCalendarTranslation(Long entityId, TranslatedFieldType fieldType, Locale locale) {
        // The supplier queries the DAO; the cache decides when it runs for this locale, calendar
        // and field type.
        return configElementTranslationsCache.getTranslation(
                locale,
                TranslatedConfigElementType.EXTERNAL_CALENDAR,
                entityId,
                fieldType,
                () -> externalCalendarTranslationDao.getExternalCalendarTranslation(entityId, fieldType, locale)
        );
    }

    @Override
    public String generateShareLink(Long calendarId, User user) {
        ExternalCalendarEntity entity = getExternalCalendarEntity(calendarId);
        // Only the owner may create a link; an existing link id is returned unchanged, so repeated
        // calls are idempotent.
        if (!entity.getOwner().equals(user)) {
            throw new UnauthorizedCalendarOperationException(messageHelper.getMessage("Uzytkownik_nie_jest_wlascicielem_kalendarza", user.getUserName(), entity.getName()));
        }
        if (entity.getShareLinkId() != null) {
            return entity.getShareLinkId();
        }

        // A random UUID string serves as the public link id stored on the calendar.
        String shareLinkId = UUID.randomUUID().toString();
        entity.setShareLinkId(shareLinkId);
        dao.update(entity);
        return shareLinkId;
    }

    @Override
    public void deleteShareLink(Long calendarId, User user) {
        ExternalCalendarEntity entity = getExternalCalendarEntity(calendarId);
        if (!entity.getOwner().equals(user)) {
            throw new UnauthorizedCalendarOperationException(messageHelper.getMessage("Uzytkownik_nie_jest_wlascicielem_kalendarza", user.getUserName(), entity.getName()));
        }

        // Once cleared, buildIcalCalendar can no longer find the calendar by its old link id and
        // fails with not-found.
        entity.setShareLinkId(null);
        dao.update(entity);
    }

    @Override
    public net.fortuna.ical4j.model.Calendar buildIcalCalendar(String shareLinkId) {
        // A null link id is rejected before any lookup.
        if (shareLinkId == null) {
            throw new IllegalArgumentException(messageHelper.getMessage("Nie_podano_wymaganych_parametrow"));
        }

        ExternalCalendar externalCalendar = dao.findOneByShareLinkId(shareLinkId)
                .map(calendarMapper::toExternalCalendar)
                .orElseThrow(() -> new ExternalCalendarNotFoundException(messageHelper.getMessage("Nie_znaleziono_kalendarza_pod_wskazanym_linkiem", shareLinkId)));

        // Events are read as the owner, so the access check passes; this may also trigger a sync,
        // and null bounds are passed to the DAO as the interval.
        List<ExternalCalendarEvent> events = getEventsForCalendarByInterval(externalCalendar.getId(), externalCalendar.getOwner(), null, null);

        return icalCalendarBuilder.buildIcalCalendar(events);
    }

    /**
     * Returns ExternalCalendarEntity.
     *
     * @throws ExternalCalendarNotFoundException when external calendar specified by id does not exist
     */
    private ExternalCalendarEntity getExternalCalendarEntity(Long id) {
        // A null result from the DAO becomes ExternalCalendarNotFoundException.
        return ofNullable(dao.get(id)).orElseThrow(() -> new ExternalCalendarNotFoundException(messageHelper.getMessage("Kalendarz_o_podanym_id_nie_istnieje", id)));
    }

    /**
     * Returns ExternalCalendarEntity.
     *
     * @throws ExternalCalendarNotFoundException when external calendar specified by id does not exist
     */
    private ExternalCalendarEntity getExternalCalendarEntity(Long id, String... joins) {
        // Same as the single-argument lookup, but the named associations are passed to the DAO to
        // be loaded with the entity.
        return ofNullable(dao.get(id, joins)).orElseThrow(() -> new ExternalCalendarNotFoundException(messageHelper.getMessage("Kalendarz_o_podanym_id_nie_istnieje", id)));
    }

    private ExternalCalendarTranslation getExternalCalendarTranslationEntity(Long id) {
        return ofNullable(externalCalendarTranslationDao.get(id))
                .orElseThrow(() -> new ServiceException(messageHelper.getMessage("Tlumaczenie_kalendarza_zewnetrznego_nie_istnieje", id)));
    }

    private void validateExternalCalendarTranslation(ExternalCalendarTranslation externalCalendarTranslation) {
        // Required fields are checked before the duplicate query, so that query never sees a null
        // calendar or field type.
        if (externalCalendarTranslation.getTranslatedEntity() == null || externalCalendarTranslation.getTranslatedFieldType() == null)
            throw new ServiceException(messageHelper.getMessage("Jedno_z_wymaganych_pol_jest_puste"));

        if (externalCalendarTranslationDao.translationExists(externalCalendarTranslation))
            throw new ServiceException(messageHelper.getMessage("Tlumaczenie_dla_kalendarza_zewnetrznego_juz_istnieje", externalCalendarTranslation.getTranslatedEntity().getId()));
    }

    private boolean hasAccessToCalendar(ExternalCalendarEntity calendar, User user) {
        // Checks run from cheapest to most expensive: ownership, then shares to the user or to one
        // of the user's groups, and finally the calendar-set lookup.
        if (calendar.getOwner().equals(user)) {
            return true;
        }

        boolean isCalendarSharedToUser = calendar.getShares().stream()
                .anyMatch(share -> user.equals(share.getUser()) || user.getGroups().contains(share.getGroup()));

        if (isCalendarSharedToUser) {
            return true;
        }

        return calendarSetService.hasCalendarSetWithCalendar(new CalendarId(calendar.getId(), calendarType()), user);
    }

}
