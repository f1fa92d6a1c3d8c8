/*
 * Carries out calendar set use cases on top of CalendarSetRepository. The changing calls follow
 * one pattern: load the set by id, throw CalendarSetNotFoundException if it is missing, compare
 * the stored owner's user name with the acting user's, then build a new CalendarSet record from
 * the stored one with the changed parts and pass it to update. The calendars a set refers to are
 * resolved through one of four calendar services, chosen by CalendarType. This happens when
 * ownership is checked on create and update, and when events are collected for the iCalendar
 * export of a shared set.
 */
package com.valdador.pwfl.calendar.calendarSet;

import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserService;
import com.valdador.pwfl.calendar.calendarSet.domain.CalendarId;
import com.valdador.pwfl.calendar.calendarSet.domain.CalendarSet;
import com.valdador.pwfl.calendar.calendarSet.domain.CalendarSetId;
import com.valdador.pwfl.calendar.calendarSet.domain.Calendars;
import com.valdador.pwfl.calendar.calendarSet.domain.ShareLinkId;
import com.valdador.pwfl.calendar.calendarSet.exception.CalendarSetNotFoundException;
import com.valdador.pwfl.calendar.calendarSet.exception.UnauthorizedCalendarSetOperationException;
import com.valdador.pwfl.calendar.event.Event;
import com.valdador.pwfl.calendar.exception.UnauthorizedCalendarOperationException;
import com.valdador.pwfl.calendar.external.api.ExternalCalendarService;
import com.valdador.pwfl.calendar.process.api.ProcessCalendarService;
import com.valdador.pwfl.calendar.support.IcalCalendarBuilder;
import com.valdador.pwfl.calendar.user.api.UserCalendarService;
import com.valdador.pwfl.calendar.view.api.ViewCalendarService;
import com.valdador.pwfl.i18n.MessageHelperBean;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.fortuna.ical4j.model.Calendar;

import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class CalendarSetServiceImpl implements CalendarSetService {

    private final CalendarSetRepository calendarSetRepository;
    private final UserService userService;
    private final UserCalendarService userCalendarService;
    private final ViewCalendarService viewCalendarService;
    private final ProcessCalendarService processCalendarService;
    private final ExternalCalendarService externalCalendarService;
    private final MessageHelperBean messageHelper;
    private final IcalCalendarBuilder icalCalendarBuilder;

    public CalendarSetServiceImpl(
            CalendarSetRepository calendarSetRepository,
            UserService userService,
            @Lazy UserCalendarService userCalendarService,
            @Lazy ViewCalendarService viewCalendarService,
            @Lazy ProcessCalendarService processCalendarService,
            @Lazy ExternalCalendarService externalCalendarService,
            MessageHelperBean messageHelper,
            IcalCalendarBuilder icalCalendarBuilder
    ) {
        this.calendarSetRepository = calendarSetRepository;
        this.userService = userService;
        this.userCalendarService = userCalendarService;
        this.viewCalendarService = viewCalendarService;
        this.processCalendarService = processCalendarService;
        this.externalCalendarService = externalCalendarService;
        this.messageHelper = messageHelper;
        this.icalCalendarBuilder = icalCalendarBuilder;
    }

    @Override
    public List<CalendarSet> getCalendarSetsForUser(User user) {
        return calendarSetRepository.findByUser(user);
    }

    @Override
    public CalendarSet getCalendarSetForUser(CalendarSetId id, User owner) {
        var calendarSet = calendarSetRepository.findById(id)
                .orElseThrow(() -> new CalendarSetNotFoundException(id));
        // Ownership is a plain string comparison between the stored owner's userId and the
        // caller's getUserName().
        if (!calendarSet.owner().userId().equals(owner.getUserName())) {
            throw new UnauthorizedCalendarSetOperationException(owner, id);
        }
        return calendarSet;
    }

    @Override
    public CalendarSet createCalendarSet(CalendarSet calendarSet) {
        // Runs before the name check, so a set that names another user's calendar fails with the
        // calendar error even if its name is also taken.
        validateUsedCalendars(calendarSet);

        // Set names must be unique per owner; a duplicate gives a localized
        // IllegalArgumentException.
        if (calendarSetRepository.existsCalendarSetWithSameNameAndOwner(calendarSet.name(), calendarSet.owner())) {
            throw new IllegalArgumentException(messageHelper.getMessage("Zestaw_kalendarzy_o_podanej_nazwie_juz_istnieje", new Object[]{calendarSet.name().name()}));
        }

        return calendarSetRepository.save(calendarSet);
    }

    @Override
    public CalendarSet updateCalendarSet(CalendarSetId id, User owner, CalendarSet calendarSet) {
        var existingCalendarSet = calendarSetRepository.findById(id)
                .orElseThrow(() -> new CalendarSetNotFoundException(id));

        if (!existingCalendarSet.owner().userId().equals(owner.getUserName())) {
            throw new UnauthorizedCalendarSetOperationException(owner, id);
        }

        // Only the name and the calendars come from the request. Id, owner and share link are kept
        // from the stored set, so an update cannot move the set to another user or change its
        // link.
        var updatedCalendarSet = new CalendarSet(
                id,
                calendarSet.name(),
                existingCalendarSet.owner(),
                calendarSet.calendars(),
                existingCalendarSet.shareLinkId()
        );

        // Validates the merged record, so the calendars are checked against the stored owner and
        // not against any owner in the request.
        validateUsedCalendars(updatedCalendarSet);

        // The uniqueness query runs only when the name actually changes. Otherwise a set saved
        // under its own name would find itself and be rejected.
        var nameChanged = !existingCalendarSet.name().name().equals(calendarSet.name().name());
        if (nameChanged && calendarSetRepository.existsCalendarSetWithSameNameAndOwner(calendarSet.name(), calendarSet.owner())) {
            throw new IllegalArgumentException(messageHelper.getMessage("Zestaw_kalendarzy_o_podanej_nazwie_juz_istnieje", new Object[]{calendarSet.name().name()}));
        }

        calendarSetRepository.update(updatedCalendarSet);

        // Returns the record that was written, not a copy reloaded from the repository.
        return updatedCalendarSet;
    }

    @Override
    public void deleteCalendarSet(CalendarSetId id, User owner) {
        var existingCalendarSet = calendarSetRepository.findById(id)
                .orElseThrow(() -> new CalendarSetNotFoundException(id));

        if (!existingCalendarSet.owner().userId().equals(owner.getUserName())) {
            throw new UnauthorizedCalendarSetOperationException(owner, id);
        }

        calendarSetRepository.delete(id);
    }

    @Override
    public boolean hasCalendarSetWithCalendar(CalendarId calendarId, User owner) {
        // Scans every set of the owner and matches entries with CalendarId.equals; an owner
        // without sets gives false.
        var ownerCalendarSets = getCalendarSetsForUser(owner);
        return ownerCalendarSets.stream()
                .map(CalendarSet::calendars)
                .flatMap(calendars -> calendars.calendars().stream())
                .anyMatch(id -> id.equals(calendarId));
    }

    @Override
    public void deleteCalendarFromSet(CalendarId calendarId, CalendarSetId id, User owner) {
        var existingCalendarSet = calendarSetRepository.findById(id)
                .orElseThrow(() -> new CalendarSetNotFoundException(id));

        if (!existingCalendarSet.owner().userId().equals(owner.getUserName())) {
            throw new UnauthorizedCalendarSetOperationException(owner, id);
        }

        // Removes every entry equal to calendarId. If no entry matches, the set is written back
        // unchanged.
        var calendars = existingCalendarSet.calendars().calendars()
                .stream()
                .filter(calId -> !calId.equals(calendarId))
                .toList();

        var updatedCalendarSet = new CalendarSet(
                id,
                existingCalendarSet.name(),
                existingCalendarSet.owner(),
                new Calendars(calendars),
                existingCalendarSet.shareLinkId()
        );

        calendarSetRepository.update(updatedCalendarSet);
    }

    @Override
    public void deleteCalendarFromAllSets(CalendarId calendarId, User owner) {
        // Each set is loaded again and its ownership checked again inside deleteCalendarFromSet,
        // and every set is rewritten whether or not it held the calendar.
        var sets = getCalendarSetsForUser(owner);
        for (CalendarSet calendarSet : sets) {
            deleteCalendarFromSet(calendarId, calendarSet.id(), owner);
        }
    }

    @Override
    public ShareLinkId generateCalendarSetShareLink(CalendarSetId id, User owner) {
        // Throws CalendarSetNotFoundException or UnauthorizedCalendarSetOperationException before
        // any link is generated.
        var calendarSet = getCalendarSetForUser(id, owner);

        if (!calendarSet.owner().userId().equals(owner.getUserName())) {
            throw new UnauthorizedCalendarSetOperationException(owner, id);
        }

        // Calling this again on a shared set returns the same link id instead of replacing it.
        if (calendarSet.shareLinkId().isPresent()) {
            return calendarSet.shareLinkId().get();
        }

        // A random UUID string becomes the link id; it is the only key that buildIcalCalendar uses
        // to find the set.
        var shareLinkId = new ShareLinkId(UUID.randomUUID().toString());
        var updatedCalendarSet = new CalendarSet(
                id,
                calendarSet.name(),
                calendarSet.owner(),
                calendarSet.calendars(),
                Optional.of(shareLinkId)
        );

        calendarSetRepository.update(updatedCalendarSet);

        return shareLinkId;
    }

    @Override
    public void deleteCalendarSetShareLink(CalendarSetId id, User owner) {
        var calendarSet = getCalendarSetForUser(id, owner);

        if (!calendarSet.owner().userId().equals(owner.getUserName())) {
            throw new UnauthorizedCalendarSetOperationException(owner, id);
        }

        // The link is cleared and the set written back even when it had no link.
        var updatedCalendarSet = new CalendarSet(
                id,
                calendarSet.name(),
                calendarSet.owner(),
                calendarSet.calendars(),
                Optional.empty()
        );

        calendarSetRepository.update(updatedCalendarSet);
    }

    /**
     * No user is passed in: the owner's User is used for the event reads, and the repository
     * lookup and all service reads share one transaction.
     */
    @Override
    @Transactional
    public Calendar buildIcalCalendar(ShareLinkId shareLinkId) {
        // A null link is rejected with a localized message before any lookup is made.
        if (shareLinkId == null) {
            throw new IllegalArgumentException(messageHelper.getMessage("Nie_podano_wymaganych_parametrow"));
        }

        var calendarSet = calendarSetRepository.findByShareLink(shareLinkId)
                .orElseThrow(() -> new CalendarSetNotFoundException(shareLinkId));

        // Events of all the set's calendars are joined in list order, without removing duplicates.
        // The owner's User is looked up again for each calendar, and an empty set gives a calendar
        // with no events.
        var events = calendarSet.calendars().calendars().stream()
                .flatMap(calendarId -> getEvents(calendarId, userService.getUser(calendarSet.owner().userId())).stream())
                .toList();

        return icalCalendarBuilder.buildIcalCalendar(events);
    }

    @Override
    public List<CalendarSet> getAllCalendarSets() {
        return calendarSetRepository.getAll();
    }

    /**
     * Loads each listed calendar as the set's owner through the matching service and requires the
     * calendar's owner to be that same user. An empty calendar list passes.
     */
    private void validateUsedCalendars(CalendarSet calendarSet) {
        var owner = userService.getUser(calendarSet.owner().userId());
        for (var calendarId : calendarSet.calendars().calendars()) {
            var calendar = getCalendar(calendarId, owner);
            // Compares user names, so a calendar counts as owned only if its owner's user name
            // equals that of the set's owner.
            if (!calendar.getOwner().getUserName().equals(owner.getUserName())) {
                throw new UnauthorizedCalendarOperationException(
                        messageHelper.getMessage("Uzytkownik_nie_jest_wlascicielem_kalendarza",
                                new Object[]{owner.getUserName(), calendar.getName()})
                );
            }
        }
    }

    private com.valdador.pwfl.calendar.Calendar getCalendar(CalendarId calendarId, User owner) {
        // Each CalendarType is served by its own calendar service.
        return switch (calendarId.calendarType()) {
            case USER -> userCalendarService.getCalendar(calendarId.id(), owner);
            case VIEW -> viewCalendarService.getCalendar(calendarId.id(), owner);
            case PROCESS -> processCalendarService.getCalendar(calendarId.id(), owner);
            case EXTERNAL -> externalCalendarService.getCalendar(calendarId.id(), owner);
            // Reached only when CalendarType has a constant that is not handled above.
            default -> throw new IllegalStateException("Unexpected value: " + calendarId.calendarType());
        };
    }

    private List<Event> getEvents(CalendarId calendarId, User owner) {
        return switch (calendarId.calendarType()) {
            // No interval is given: start and end are both passed as null.
            case USER -> userCalendarService.getEventsForCalendarByInterval(calendarId.id(), owner, null, null);
            // The view and process services receive the id through Long.valueOf, while the user
            // and external services receive calendarId.id() as it is.
            case VIEW -> viewCalendarService.getEventsForCalendarByInterval(Long.valueOf(calendarId.id()), owner, null, null);
            case PROCESS -> processCalendarService.getEventsForCalendarByInterval(Long.valueOf(calendarId.id()), owner, null, null);
            case EXTERNAL -> externalCalendarService.getEventsForCalendarByInterval(calendarId.id(), owner, null, null);
            default -> throw new IllegalStateException("Unexpected value: " + calendarId.calendarType());
        };
    }
}
