/*
 * Manages external calendars whose events come from a remote iCal address. Reading, changing or
 * deleting a calendar first loads it by id and checks ownership; event reads also accept a share
 * to the user or to one of the user's groups. A sync fetches, parses and stores the events, and an
 * event read triggers it when the last sync is missing or more than eight hours old; recurring
 * events are expanded into single occurrences for the requested interval. Calendar updates and
 * deletes invalidate the shared translation cache for that calendar, and cache misses load from
 * the translation DAO.
 */
package com.valdador.pwfl.calendar;

import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.calendar.event.ExternalCalendarEvent;
import com.valdador.pwfl.calendar.event.ExternalCalendarEventEntity;
import com.valdador.pwfl.calendar.event.ExternalCalendarEventEntityDao;
import com.valdador.pwfl.calendar.exception.EmptyPropertyCalendarException;
import com.valdador.pwfl.calendar.exception.ExternalCalendarNotFoundException;
import com.valdador.pwfl.calendar.exception.ExternalCalendarSyncException;
import com.valdador.pwfl.calendar.exception.IllegalArgumentCalendarException;
import com.valdador.pwfl.calendar.exception.UnauthorizedCalendarOperationException;
import com.valdador.pwfl.calendar.ical.ICalParserService;
import com.valdador.pwfl.calendar.ical.ICalRestService;
import com.valdador.pwfl.calendar.recurrence.DateOccurrence;
import com.valdador.pwfl.calendar.recurrence.RecurrenceDateResolver;
import com.valdador.pwfl.calendar.support.CalendarMapper;
import com.valdador.pwfl.i18n.MessageHelperBean;
import com.valdador.pwfl.translation.ConfigElementTranslationsCache;
import com.valdador.pwfl.translation.TranslatedConfigElementType;
import com.valdador.pwfl.translation.configElements.TranslatedFieldType;
import com.valdador.pwfl.util.EditableServiceImpl;
import com.valdador.pwfl.util.exception.ServiceException;

import java.beans.ConstructorProperties;
import java.io.StringReader;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.TimeZone;
import java.util.stream.Stream;

import net.fortuna.ical4j.data.CalendarBuilder;
import net.fortuna.ical4j.model.TimeZoneRegistry;
import net.fortuna.ical4j.model.TimeZoneRegistryFactory;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional
public class ExternalCalendarServiceImpl extends EditableServiceImpl<ExternalCalendarEntity, Long, ExternalCalendarEntityDao> implements ExternalCalendarService {

    private static final Logger log = LoggerFactory.getLogger(ExternalCalendarServiceImpl.class);

    private final CalendarMapper calendarMapper;
    private final MessageHelperBean messageHelper;
    private final ExternalCalendarEventEntityDao externalCalendarEventEntityDao;
    /**
     * Serwis do pobierania plików iCal z serwerow z uzyciem API REST
     */
    private final ICalRestService iCalRestService;
    /**
     * Serwis do parsowania plikow iCal na struktury obiektów Java
     */
    private final ICalParserService iCalParserService;
    /**
     * Turns a stored recurrence pattern into the occurrences that fall into a requested window.
     */
    private final RecurrenceDateResolver recurrenceDateResolver;
    private final ExternalCalendarTranslationDao externalCalendarTranslationDao;
    /**
     * Translations looked up by locale, element type, calendar id and field; the entries for a
     * calendar are dropped here after it is updated or deleted.
     */
    private final ConfigElementTranslationsCache configElementTranslationsCache;

    /**
     * Rejestr stref czasowych
     */
    private final TimeZoneRegistry timeZoneRegistry = TimeZoneRegistryFactory.getInstance().createRegistry();

    /**
     * Fills the dao field inherited from EditableServiceImpl, which every calendar lookup here
     * uses; the other collaborators come through the constructor.
     */
    @Autowired
    public void setDao(ExternalCalendarEntityDao dao) {
        this.dao = dao;
    }

    @Override
    public List<ExternalCalendar> getExternalCalendarsForUser(User user) {
        // The DAO query alone selects the calendars, so no ownership check runs here;
        // Stream.toList makes the result unmodifiable.
        return dao.findByUser(user).stream()
                .map(calendarMapper::toExternalCalendar)
                .toList();
    }

    @Override
    public ExternalCalendar getExternalCalendarForUser(Long id, User user) {
        // A missing id ends in ExternalCalendarNotFoundException before ownership is checked.
        final ExternalCalendarEntity externalCalendarEntity = this.getExternalCalendarEntity(id);
        // Only the owner passes; unlike the event read, shares grant no access to the calendar
        // itself.
        if (!externalCalendarEntity.getOwner().equals(user)) {
            throw new UnauthorizedCalendarOperationException(
                    messageHelper.getMessage("Uzytkownik_nie_jest_wlascicielem_kalendarza", user.getUserName(), externalCalendarEntity.getName())
            );
        }
        return calendarMapper.toExternalCalendar(externalCalendarEntity);
    }

    @Override
    public ExternalCalendar createExternalCalendar(ExternalCalendar externalCalendar) throws EmptyPropertyCalendarException, IllegalArgumentCalendarException {
        // Validation runs before mapping, so an invalid calendar never reaches save; the result is
        // mapped from the entity after save.
        validateCalendar(externalCalendar);
        final ExternalCalendarEntity externalCalendarEntity = calendarMapper.toExternalCalendarEntity(externalCalendar);
        dao.save(externalCalendarEntity);
        return calendarMapper.toExternalCalendar(externalCalendarEntity);
    }

    @Override
    public ExternalCalendar updateExternalCalendar(long id, ExternalCalendar externalCalendar) throws ExternalCalendarNotFoundException, UnauthorizedCalendarOperationException, EmptyPropertyCalendarException, IllegalArgumentCalendarException {
        // Loaded before validation, so an unknown id is reported as not found even when the new
        // data is also invalid.
        final ExternalCalendarEntity externalCalendarEntity = this.getExternalCalendarEntity(id);
        validateCalendar(externalCalendar);
        // Ownership is compared with the owner carried in the new data, which validateCalendar has
        // already checked is not null.
        if (!externalCalendarEntity.getOwner().equals(externalCalendar.getOwner())) {
            throw new UnauthorizedCalendarOperationException(
                    messageHelper.getMessage("Uzytkownik_nie_jest_wlascicielem_kalendarza", externalCalendar.getOwner().getUserName(), externalCalendarEntity.getName())
            );
        }
        // validateCalendar guarantees a non-blank name and url, so trim() cannot meet null here;
        // color is copied without any check.
        externalCalendarEntity.setName(externalCalendar.getName().trim());
        externalCalendarEntity.setUrl(externalCalendar.getUrl().trim());
        externalCalendarEntity.setColor(externalCalendar.getColor());

        dao.update(externalCalendarEntity);
        // Dropped after the update so that cached translations of this calendar are reloaded on
        // the next read.
        configElementTranslationsCache.invalidateTranslations(TranslatedConfigElementType.EXTERNAL_CALENDAR, externalCalendarEntity.getId());

        return calendarMapper.toExternalCalendar(externalCalendarEntity);
    }

    /**
     * The checks run in a fixed order and the first failure throws, so a calendar with a blank
     * name and no owner is reported only as having an empty name.
     */
    private void validateCalendar(ExternalCalendar externalCalendar) {
        if (StringUtils.isBlank(externalCalendar.getName())) {
            throw new EmptyPropertyCalendarException("name", messageHelper.getMessage("Nie_zdefiniowano_wymaganego_pola", messageHelper.getMessage("Nazwa")), externalCalendar);
        }
        if (externalCalendar.getOwner() == null) {
            throw new IllegalArgumentCalendarException(messageHelper.getMessage("Wlasciciel_kalendarza_musi_byc_zdefiniowany"), externalCalendar);
        }
        if (StringUtils.isBlank(externalCalendar.getUrl())) {
            throw new EmptyPropertyCalendarException("url", messageHelper.getMessage("Nie_zdefiniowano_wymaganego_pola", messageHelper.getMessage("Adres_url")), externalCalendar);
        }
    }

    @Override
    public void deleteExternalCalendar(Long id, User user) throws ExternalCalendarNotFoundException, UnauthorizedCalendarOperationException {
        // A missing id throws not found before ownership is checked; only the owner may delete.
        final ExternalCalendarEntity externalCalendarEntity = this.getExternalCalendarEntity(id);
        if (!externalCalendarEntity.getOwner().equals(user)) {
            throw new UnauthorizedCalendarOperationException(
                    messageHelper.getMessage("Uzytkownik_nie_jest_wlascicielem_kalendarza", user.getUserName(), externalCalendarEntity.getName())
            );
        }
        dao.delete(externalCalendarEntity);
        // The id is read from the entity still held in memory after the delete, to drop its cached
        // translations.
        configElementTranslationsCache.invalidateTranslations(TranslatedConfigElementType.EXTERNAL_CALENDAR, externalCalendarEntity.getId());
    }

    @Override
    public void syncCalendar(Long id) throws ExternalCalendarSyncException, ExternalCalendarNotFoundException {
        // Syncs by id with no user or ownership check.
        final ExternalCalendarEntity externalCalendarEntity = this.getExternalCalendarEntity(id);
        this.syncCalendar(externalCalendarEntity);
    }

    private void syncCalendar(ExternalCalendarEntity externalCalendarEntity) throws ExternalCalendarSyncException {
        try {
            // Fetching, parsing and mapping all happen before any stored event is removed, so a
            // failed download or parse leaves the old events in place.
            final String iCal = iCalRestService.getICal(externalCalendarEntity.getUrl());
            StringReader stringReader = new StringReader(iCal);
            final CalendarBuilder calendarBuilder = new CalendarBuilder();
            final net.fortuna.ical4j.model.Calendar calendar = calendarBuilder.build(stringReader);
            // The builder's own registry, not the shared field, is handed to the parser; the field
            // serves recurrence expansion only.
            final TimeZoneRegistry timeZoneRegistry = calendarBuilder.getRegistry();

            final List<ExternalCalendarEventEntity> events = iCalParserService.getEvents(calendar, timeZoneRegistry)
                    .stream()
                    .map(iCalEvent -> calendarMapper.toExternalCalendarEventEntity(iCalEvent, externalCalendarEntity))
                    .toList();

            // The old events go first and the new list replaces them, so a sync never keeps events
            // that the remote file no longer has.
            externalCalendarEventEntityDao.removeAllByCalendarId(externalCalendarEntity.getId());

            externalCalendarEntity.setEvents(events);
            events.forEach(externalCalendarEventEntityDao::save);
            // Stored as UTC wall-clock time; the eight-hour staleness check compares against the
            // same UTC basis.
            externalCalendarEntity.setLastSyncTime(OffsetDateTime.now(ZoneOffset.UTC).toLocalDateTime());
            dao.update(externalCalendarEntity);
        } catch (Exception e) {
            // Any failure, including one from the DAO calls, is wrapped with the calendar mapped
            // from the entity, so the caller learns which calendar failed.
            throw new ExternalCalendarSyncException(
                    messageHelper.getMessage("Blad_podczas_synchronizacji_kalendarza"),
                    e,
                    calendarMapper.toExternalCalendar(externalCalendarEntity)
            );
        }
    }

    @Override
    public List<ExternalCalendarEvent> getEventsForExternalCalendarByInterval(Long calendarId, User user, OffsetDateTime fromDateTime, OffsetDateTime toDateTime, TimeZone timeZone) throws ExternalCalendarNotFoundException, UnauthorizedCalendarOperationException {
        // Shares are fetched with the calendar because the access check below reads them.
        final ExternalCalendarEntity externalCalendarEntity = this.getExternalCalendarEntity(calendarId, "shares");
        // Access through a share needs at least one share that names the user or one of the user's
        // groups.
        boolean isCalendarSharedToUser = externalCalendarEntity.getShares().stream()
                .anyMatch(share -> user.equals(share.getUser())
                        || user.getGroups().contains(share.getGroup()));
        if (!externalCalendarEntity.getOwner().equals(user) && !isCalendarSharedToUser) {
            throw new UnauthorizedCalendarOperationException(
                    messageHelper.getMessage("Uzytkownik_nie_ma_uprawnien_do_kalendarza", user.getUserName(), externalCalendarEntity.getName())
            );
        }

        // synchronizacja kalendarza jeśli ostatnia synchronizacja była przeprowadzona więcej niż 8 godzin temu
        if (externalCalendarEntity.getLastSyncTime() == null || externalCalendarEntity.getLastSyncTime().plusHours(8).isBefore(OffsetDateTime.now(ZoneOffset.UTC).toLocalDateTime())) {
            // For example, a last sync at 09:00 UTC and a call at 17:30 UTC give 17:00, which is
            // before 17:30, so the sync runs. A failed sync ends this call with
            // ExternalCalendarSyncException, which must be unchecked since this method does not
            // declare it.
            this.syncCalendar(externalCalendarEntity);
        }

        // Mapped once and set on every returned event, including each occurrence of a recurring
        // one.
        final ExternalCalendar externalCalendar = calendarMapper.toExternalCalendar(externalCalendarEntity);
        // The DAO selects stored events by the interval; each recurring one is then expanded into
        // its occurrences inside the same bounds.
        return externalCalendarEventEntityDao.getEventsForExternalCalendarByInterval(calendarId, fromDateTime, toDateTime).stream()
                .map(calendarMapper::toExternalCalendarEvent)
                .flatMap(event -> {
                    if (event.getRecurrencePattern() == null) {
                        return Stream.of(event);
                    } else {
                        // A recurring event is replaced by its occurrences, which may be none, so
                        // it can vanish from the result.
                        return this.resolveRecurrentEvent(event, fromDateTime, toDateTime, timeZone).stream();
                    }
                })
                .map(event -> {
                    event.setCalendar(externalCalendar);
                    return event;
                })
                .toList();
    }


    private List<ExternalCalendarEvent> resolveRecurrentEvent(ExternalCalendarEvent event, OffsetDateTime fromDateTime, OffsetDateTime toDateTime, TimeZone userTimeZone) {
        // The event's own zone comes from the shared registry, and both it and the user's zone go
        // to the resolver.
        final TimeZone timeZone = timeZoneRegistry.getTimeZone(event.getTimeZone());
        final List<DateOccurrence> occurrences = recurrenceDateResolver.getOccurrences(event.getStartDateTimeUTC(), event.getEndDateTimeUTC(), event.isAllDay(), timeZone, event.getRecurrencePattern(), fromDateTime, toDateTime, userTimeZone);
        return occurrences.stream()
                .map(occurrence -> {
                    // Each occurrence copies only the id, title, description and its own times, so
                    // all occurrences of a series share one id and carry no recurrence pattern or
                    // time zone.
                    return ExternalCalendarEvent.builder()
                            .id(event.getId())
                            .title(event.getTitle())
                            .description(event.getDescription())
                            .startDateTimeUTC(occurrence.getStartDateTimeUTC())
                            .endDateTimeUTC(occurrence.getEndDateTimeUTC())
                            .allDay(occurrence.isAllDay())
                            .build();
                })
                .toList();
    }

    @Override
    public List<ExternalCalendarTranslation> getExternalCalendarTranslationsForLocale(Locale locale, String... joins) {
        return externalCalendarTranslationDao.findByLocale(locale, joins);
    }

    @Override
    public void updateExternalCalendarTranslation(Long id, String newValue) {
        // An unknown id throws ServiceException before any change is made.
        final ExternalCalendarTranslation externalCalendarTranslation = getExternalCalendarTranslationEntity(id);
        externalCalendarTranslation.setValue(newValue);
        externalCalendarTranslationDao.update(externalCalendarTranslation);
    }

    @Override
    public void deleteExternalCalendarTranslation(Long id) {
        final ExternalCalendarTranslation externalCalendarTranslation = getExternalCalendarTranslationEntity(id);
        externalCalendarTranslationDao.delete(externalCalendarTranslation);
    }

    @Override
    public Long addExternalCalendarTranslation(Long externalCalendarId, ExternalCalendarTranslation externalCalendarTranslation) {
        // A translation that already names its calendar keeps it, and externalCalendarId is then
        // ignored; otherwise the calendar is loaded, which throws not found for an unknown id.
        if (externalCalendarTranslation.getTranslatedEntity() == null) {
            externalCalendarTranslation.setTranslatedEntity(getExternalCalendarEntity(externalCalendarId));
        }
        validateExternalCalendarTranslation(externalCalendarTranslation);
        // Returns the id that save gives the new row.
        return externalCalendarTranslationDao.save(externalCalendarTranslation);
    }

    @Override
    public void deleteExternalCalendarTranslationsForLocale(Locale locale) {
        // Deletes the locale's translations one by one; an empty result deletes nothing.
        externalCalendarTranslationDao.findByLocale(locale).forEach(externalCalendarTranslationDao::delete);
    }

    @Override
    public String getExternalCalendarTranslation(Long entityId, TranslatedFieldType fieldType) {
        // Uses the locale bound to the current thread by Spring's LocaleContextHolder.
        return getExternalCalendarTranslation(entityId, fieldType, LocaleContextHolder.getLocale());
    }

    @Override
    public String getExternalCalendarTranslation(Long entityId, TranslatedFieldType fieldType, Locale locale) {
        // The supplier queries the DAO only when the cache has no entry for this locale, calendar
        // and field.
        return configElementTranslationsCache.getTranslation(locale, TranslatedConfigElementType.EXTERNAL_CALENDAR, entityId, fieldType,
                () -> externalCalendarTranslationDao.getExternalCalendarTranslation(entityId, fieldType, locale)
        );
    }

    private ExternalCalendarEntity getExternalCalendarEntity(Long id) {
        // A null from the DAO becomes ExternalCalendarNotFoundException, with the id in the
        // message.
        return Optional.ofNullable(dao.get(id))
                .orElseThrow(() -> new ExternalCalendarNotFoundException(
                        messageHelper.getMessage(
                                "Kalendarz_o_podanym_id_nie_istnieje", id)
                        )
                );
    }

    private ExternalCalendarEntity getExternalCalendarEntity(Long id, String... joins) {
        // Same as the single-id lookup, with the named associations fetched as well.
        return Optional.ofNullable(dao.get(id, joins))
                .orElseThrow(() -> new ExternalCalendarNotFoundException(
                        messageHelper.getMessage(
                                "Kalendarz_o_podanym_id_nie_istnieje", id)
                        )
                );
    }

    private ExternalCalendarTranslation getExternalCalendarTranslationEntity(Long id) {
        // A missing translation throws a plain ServiceException rather than the calendar not-found
        // exception.
        return Optional.ofNullable(externalCalendarTranslationDao.get(id))
                .orElseThrow(() -> new ServiceException(
                        messageHelper.getMessage(
                                "Tlumaczenie_kalendarza_zewnetrznego_nie_istnieje", id)));
    }

    private void validateExternalCalendarTranslation(ExternalCalendarTranslation externalCalendarTranslation) {
        // Required fields are checked before the DAO's existence query runs, so an incomplete
        // translation never reaches that query; a translation the DAO reports as existing is
        // rejected with the calendar id in the message.
        if ((externalCalendarTranslation.getTranslatedEntity() == null
                || externalCalendarTranslation.getTranslatedFieldType() == null)) {
            throw new ServiceException(messageHelper.getMessage("Jedno_z_wymaganych_pol_jest_puste"));
        } else if (externalCalendarTranslationDao.translationExists(externalCalendarTranslation)) {
            throw new ServiceException(messageHelper.getMessage("Tlumaczenie_dla_kalendarza_zewnetrznego_juz_istnieje",
                    externalCalendarTranslation.getTranslatedEntity().getId()));
        }
    }

    /**
     * Names the constructor parameters for frameworks that read them by name; Spring injects every
     * collaborator here except the DAO, which comes through setDao.
     */
    @ConstructorProperties({"calendarMapper", "messageHelper", "externalCalendarEventEntityDao", "iCalRestService", "iCalParserService", "recurrenceDateResolver", "externalCalendarTranslationDao", "configElementTranslationsCache"})
    @Autowired
    public ExternalCalendarServiceImpl(final CalendarMapper calendarMapper, final MessageHelperBean messageHelper, final ExternalCalendarEventEntityDao externalCalendarEventEntityDao, final ICalRestService iCalRestService, final ICalParserService iCalParserService, final RecurrenceDateResolver recurrenceDateResolver, final ExternalCalendarTranslationDao externalCalendarTranslationDao, final ConfigElementTranslationsCache configElementTranslationsCache) {
        this.calendarMapper = calendarMapper;
        this.messageHelper = messageHelper;
        this.externalCalendarEventEntityDao = externalCalendarEventEntityDao;
        this.iCalRestService = iCalRestService;
        this.iCalParserService = iCalParserService;
        this.recurrenceDateResolver = recurrenceDateResolver;
        this.externalCalendarTranslationDao = externalCalendarTranslationDao;
        this.configElementTranslationsCache = configElementTranslationsCache;
    }
}
