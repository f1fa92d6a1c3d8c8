/*
 * Routes each calendar operation to the service for the calendar's runtime subtype, chosen by
 * instanceof checks, and merges results where several sources apply. A user's calendar list
 * combines the default calendar with user, view, external and process calendars in that order.
 * Resource events combine user calendar events with mapped process reservations. Subtypes are not
 * handled uniformly: default calendars cannot be created, updated or deleted here, and external
 * calendars have no event, share link or iCal branch, so those cases end in
 * IllegalArgumentException.
 */
package com.valdador.pwfl.calendar;

import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.calendar.event.Event;
import com.valdador.pwfl.calendar.event.ProcessResourceReservationEvent;
import com.valdador.pwfl.calendar.event.UserCalendarEvent;
import com.valdador.pwfl.calendar.exception.CalendarNotFoundException;
import com.valdador.pwfl.calendar.exception.EventsFetchException;
import com.valdador.pwfl.calendar.exception.EventsMappingException;
import com.valdador.pwfl.calendar.exception.InvalidDateVariableException;
import com.valdador.pwfl.calendar.exception.ResolvingVariableTypeException;
import com.valdador.pwfl.calendar.exception.UnauthorizedCalendarOperationException;
import com.valdador.pwfl.calendar.exception.ViewNoPermissionException;
import com.valdador.pwfl.calendar.exception.ViewNotFoundException;
import com.valdador.pwfl.calendar.processReservation.ProcessResourceReservationEventMapper;
import com.valdador.pwfl.calendar.processReservation.ProcessResourceReservationService;
import com.valdador.pwfl.calendar.processReservation.domain.CalendarResourceId;
import com.valdador.pwfl.i18n.MessageHelperBean;
import com.valdador.pwfl.translation.configElements.TranslatedFieldType;
import com.valdador.pwfl.util.exception.EmptyPropertyException;

import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.annotation.Nullable;

import lombok.AllArgsConstructor;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@AllArgsConstructor(onConstructor_ = @Autowired)
public class CalendarServiceImpl implements CalendarService {
    private final UserCalendarService userCalendarService;
    private final ViewCalendarService viewCalendarService;
    private final ProcessCalendarService processCalendarService;
    private final ExternalCalendarService externalCalendarService;
    private final DefaultCalendarService defaultCalendarService;
    /**
     * Used only to resolve the default calendar's name in getTranslatedCalendarName.
     */
    private final MessageHelperBean messageHelper;
    /**
     * This and the mapper below serve only getEventsForResourceByPeriod, turning stored
     * reservations into events.
     */
    private final ProcessResourceReservationService processResourceReservationService;
    private final ProcessResourceReservationEventMapper processResourceReservationEventMapper;

    /**
     * All five lookups run in one transaction, and the list order is fixed: default first, then
     * user, view, external and process calendars. For example, 2 user, 1 view, 0 external and 3
     * process calendars give 7 entries, with the default at index 0 and the process calendars at
     * indexes 4 to 6.
     */
    @Override
    @Transactional
    public List<Calendar> getCalendarsForUser(User user) {
        List<Calendar> calendars = new ArrayList<>();
        // The default calendar is added before any stored calendars are queried, so the returned
        // list always has at least one entry.
        DefaultCalendar defaultCalendar = defaultCalendarService.getDefaultCalendarForUser(user);
        calendars.add(defaultCalendar);
        List<UserCalendar> userCalendars = userCalendarService.getUserCalendarsForUser(user);
        calendars.addAll(userCalendars);
        List<ViewCalendar> viewCalendars = viewCalendarService.getViewCalendarsForUser(user);
        calendars.addAll(viewCalendars);
        List<ExternalCalendar> externalCalendars = externalCalendarService.getExternalCalendarsForUser(user);
        calendars.addAll(externalCalendars);
        List<ProcessCalendar> processCalendars = processCalendarService.getProcessCalendarsForUser(user);
        calendars.addAll(processCalendars);

        return calendars;
    }

    /**
     * Only the runtime type and id of the argument are read; the matching service fetches the
     * calendar again for the user. A default calendar ignores the id and is resolved from the user
     * alone. Any other subtype raises IllegalArgumentException, which is unchecked and so absent
     * from the throws clause.
     */
    @Override
    public Calendar getCalendarForUser(Calendar calendar, User user) throws CalendarNotFoundException, UnauthorizedCalendarOperationException {
        if (calendar instanceof UserCalendar) {
            UserCalendar userCalendar = (UserCalendar) calendar;
            return userCalendarService.getUserCalendarForUser(userCalendar.getId(), user);
        } else if (calendar instanceof ViewCalendar) {
            ViewCalendar viewCalendar = (ViewCalendar) calendar;
            return viewCalendarService.getViewCalendarForUser(viewCalendar.getId(), user);
        } else if (calendar instanceof ProcessCalendar) {
            ProcessCalendar processCalendar = (ProcessCalendar) calendar;
            return processCalendarService.getProcessCalendarForUser(processCalendar.getId(), user);
        } else if (calendar instanceof ExternalCalendar) {
            ExternalCalendar externalCalendar = (ExternalCalendar) calendar;
            return externalCalendarService.getExternalCalendarForUser(externalCalendar.getId(), user);
        } else if (calendar instanceof DefaultCalendar) {
            return defaultCalendarService.getDefaultCalendarForUser(user);
        } else {
            throw new IllegalArgumentException("Unsupported calendar type");
        }
    }

    /**
     * The whole object goes to the subtype service. DefaultCalendar is not among the handled
     * types, so passing one ends in IllegalArgumentException like any unknown subtype.
     */
    @Override
    public Calendar createCalendar(Calendar calendar) throws EmptyPropertyException, IllegalArgumentException, ViewNotFoundException, InvalidDateVariableException {
        if (calendar instanceof UserCalendar) {
            return userCalendarService.createUserCalendar((UserCalendar) calendar);
        } else if (calendar instanceof ViewCalendar) {
            return viewCalendarService.createViewCalendar((ViewCalendar) calendar);
        } else if (calendar instanceof ProcessCalendar) {
            return processCalendarService.createProcessCalendar((ProcessCalendar) calendar);
        } else if (calendar instanceof ExternalCalendar) {
            return externalCalendarService.createExternalCalendar((ExternalCalendar) calendar);
        } else {
            throw new IllegalArgumentException("Unsupported calendar type");
        }
    }

    /**
     * The target is identified by calendarId, not by any id inside updatedCalendar; the runtime
     * type of updatedCalendar alone picks the service. A DefaultCalendar or other unhandled
     * subtype raises IllegalArgumentException.
     */
    @Override
    public Calendar updateCalendar(long calendarId, Calendar updatedCalendar) {
        if (updatedCalendar instanceof UserCalendar) {
            return userCalendarService.updateUserCalendar(calendarId, (UserCalendar) updatedCalendar);
        } else if (updatedCalendar instanceof ViewCalendar) {
            return viewCalendarService.updateViewCalendar(calendarId, (ViewCalendar) updatedCalendar);
        } else if (updatedCalendar instanceof ProcessCalendar) {
            return processCalendarService.updateProcessCalendar(calendarId, (ProcessCalendar) updatedCalendar);
        } else if (updatedCalendar instanceof ExternalCalendar) {
            return externalCalendarService.updateExternalCalendar(calendarId, (ExternalCalendar) updatedCalendar);
        } else {
            throw new IllegalArgumentException("Unsupported calendar type");
        }
    }

    /**
     * Deletion goes by id and user for the four stored subtypes. DefaultCalendar has no branch and
     * raises IllegalArgumentException.
     */
    @Override
    public void deleteCalendar(Calendar calendar, User user) throws CalendarNotFoundException, UnauthorizedCalendarOperationException {
        if (calendar instanceof UserCalendar) {
            UserCalendar userCalendar = (UserCalendar) calendar;
            userCalendarService.deleteUserCalendar(userCalendar.getId(), user);
        } else if (calendar instanceof ViewCalendar) {
            ViewCalendar viewCalendar = (ViewCalendar) calendar;
            viewCalendarService.deleteViewCalendar(viewCalendar.getId(), user);
        } else if (calendar instanceof ProcessCalendar) {
            ProcessCalendar processCalendar = (ProcessCalendar) calendar;
            processCalendarService.deleteProcessCalendar(processCalendar.getId(), user);
        } else if (calendar instanceof ExternalCalendar) {
            ExternalCalendar externalCalendar = (ExternalCalendar) calendar;
            externalCalendarService.deleteExternalCalendar(externalCalendar.getId(), user);
        } else {
            throw new IllegalArgumentException("Unsupported calendar type");
        }
    }

    /**
     * User calendars are resolved by id, view and process calendars pass the whole object, and the
     * default calendar needs only the user. Both bounds may be null and are handed to the subtype
     * service unchanged. ExternalCalendar has no branch here, so requesting its events raises
     * IllegalArgumentException.
     */
    @Override
    public List<? extends Event> getEventsForCalendarByInterval(Calendar calendar,
                                                                User user,
                                                                @Nullable OffsetDateTime fromDateTime,
                                                                @Nullable OffsetDateTime toDateTime)
            throws CalendarNotFoundException, ViewNotFoundException, ResolvingVariableTypeException, EventsFetchException, EventsMappingException, ViewNoPermissionException {
        if (calendar instanceof UserCalendar) {
            UserCalendar userCalendar = (UserCalendar) calendar;
            return userCalendarService.getEventsForUserCalendarByInterval(userCalendar.getId(), user, fromDateTime, toDateTime);
        } else if (calendar instanceof ViewCalendar) {
            ViewCalendar viewCalendar = (ViewCalendar) calendar;
            return viewCalendarService.getEventsForViewCalendarByInterval(viewCalendar, user, fromDateTime, toDateTime);
        } else if (calendar instanceof ProcessCalendar) {
            ProcessCalendar processCalendar = (ProcessCalendar) calendar;
            return processCalendarService.getEventsForProcessCalendarByInterval(processCalendar, user, fromDateTime, toDateTime);
        } else if (calendar instanceof DefaultCalendar) {
            return defaultCalendarService.getEventsForDefaultCalendarByInterval(user, fromDateTime, toDateTime);
        } else {
            throw new IllegalArgumentException("Unsupported calendar type");
        }
    }

    /**
     * getId is read from the base type, so no cast is needed. The default calendar's link is keyed
     * by the user alone. ExternalCalendar falls through to IllegalArgumentException.
     */
    @Override
    public String generateCalendarShareLink(Calendar calendar, User user) throws CalendarNotFoundException, UnauthorizedCalendarOperationException {
        if (calendar instanceof UserCalendar) {
            return userCalendarService.generateUserCalendarShareLink(calendar.getId(), user);
        } else if (calendar instanceof ViewCalendar) {
            return viewCalendarService.generateViewCalendarShareLink(calendar.getId(), user);
        } else if (calendar instanceof ProcessCalendar) {
            return processCalendarService.generateProcessCalendarShareLink(calendar.getId(), user);
        } else if (calendar instanceof DefaultCalendar) {
            return defaultCalendarService.generateDefaultCalendarShareLink(user);
        } else {
            throw new IllegalArgumentException("Unsupported calendar type");
        }
    }

    /**
     * Uses the same four subtypes as generateCalendarShareLink: the default calendar is keyed by
     * the user, and ExternalCalendar is rejected.
     */
    @Override
    public void deleteCalendarShareLink(Calendar calendar, User user) throws CalendarNotFoundException, UnauthorizedCalendarOperationException {
        if (calendar instanceof UserCalendar) {
            UserCalendar userCalendar = (UserCalendar) calendar;
            userCalendarService.deleteUserCalendarShareLink(userCalendar.getId(), user);
        } else if (calendar instanceof ViewCalendar) {
            ViewCalendar viewCalendar = (ViewCalendar) calendar;
            viewCalendarService.deleteViewCalendarShareLink(viewCalendar.getId(), user);
        } else if (calendar instanceof ProcessCalendar) {
            ProcessCalendar processCalendar = (ProcessCalendar) calendar;
            processCalendarService.deleteProcessCalendarShareLink(processCalendar.getId(), user);
        } else if (calendar instanceof DefaultCalendar) {
            defaultCalendarService.deleteUserCalendarShareLink(user);
        } else {
            throw new IllegalArgumentException("Unsupported calendar type");
        }
    }

    /**
     * No user is involved: each branch looks the calendar up only by the share link id carried on
     * the passed object, so the result depends on that field rather than on the calendar's id.
     * ExternalCalendar raises IllegalArgumentException.
     */
    @Override
    public net.fortuna.ical4j.model.Calendar buildIcalCalendar(Calendar calendar) throws CalendarNotFoundException, IllegalArgumentException, ViewNotFoundException, ResolvingVariableTypeException, EventsFetchException, EventsMappingException {
        if (calendar instanceof UserCalendar) {
            UserCalendar userCalendar = (UserCalendar) calendar;
            return userCalendarService.buildIcalCalendarForShareLinkId(userCalendar.getShareLinkId());
        } else if (calendar instanceof ViewCalendar) {
            ViewCalendar viewCalendar = (ViewCalendar) calendar;
            return viewCalendarService.buildIcalCalendarForShareLinkId(viewCalendar.getShareLinkId());
        } else if (calendar instanceof ProcessCalendar) {
            ProcessCalendar processCalendar = (ProcessCalendar) calendar;
            return processCalendarService.buildIcalCalendarForShareLinkId(processCalendar.getShareLinkId());
        } else if (calendar instanceof DefaultCalendar) {
            DefaultCalendar defaultCalendar = (DefaultCalendar) calendar;
            return defaultCalendarService.buildIcalCalendarForShareLinkId(defaultCalendar.getShareLinkId());
        } else {
            throw new IllegalArgumentException("Unsupported calendar type");
        }
    }

    /**
     * Merges two sources into one mutable list, with user calendar events for the owner first and
     * process reservations for the resource after them. Only the first source receives the owner;
     * reservations are fetched by resource and period alone. For example, 2 user events and 3
     * reservations return 5 events, with the reservations at indexes 2 to 4.
     */
    @Override
    public List<Event> getEventsForResourceByPeriod(Long resourceId, User owner, Period period) {
        final var events = new ArrayList<Event>();

        final List<UserCalendarEvent> userCalendarEvents = userCalendarService.getEventsForResourceByPeriod(resourceId, owner, period);
        events.addAll(userCalendarEvents);

        // The raw id is wrapped in CalendarResourceId for the reservation service. Each
        // reservation is mapped to an event before the unmodifiable stream result is copied into
        // the list.
        final List<ProcessResourceReservationEvent> processReservationEvents = processResourceReservationService.getReservationsForResourceByPeriod(new CalendarResourceId(resourceId), period)
                .stream()
                .map(processResourceReservationEventMapper::toProcessResourceReservationEvent)
                .toList();
        events.addAll(processReservationEvents);

        return events;
    }

    /**
     * The default calendar always gets the message text for its key in the given locale, whatever
     * its fields hold. The other subtypes ask their translation service only when an id exists; a
     * calendar with a null id returns its own name unchanged.
     */
    @Override
    public String getTranslatedCalendarName(Calendar calendar, Locale locale) {
        if (calendar instanceof DefaultCalendar) {
            return messageHelper.getMessage("Moj_kalendarz", locale);
        }

        if (calendar instanceof UserCalendar) {
            return calendar.getId() != null
                    ? userCalendarService.getUserCalendarTranslation(calendar.getId(), TranslatedFieldType.NAME, locale)
                    : calendar.getName();
        }

        if (calendar instanceof ViewCalendar) {
            return calendar.getId() != null
                    ? viewCalendarService.getViewCalendarTranslation(calendar.getId(), TranslatedFieldType.NAME, locale)
                    : calendar.getName();
        }

        if (calendar instanceof ProcessCalendar) {
            return calendar.getId() != null
                    ? processCalendarService.getProcessCalendarTranslation(calendar.getId(), TranslatedFieldType.NAME, locale)
                    : calendar.getName();
        }

        if (calendar instanceof ExternalCalendar) {
            return calendar.getId() != null
                    ? externalCalendarService.getExternalCalendarTranslation(calendar.getId(), TranslatedFieldType.NAME, locale)
                    : calendar.getName();
        }

        // Reached only by a calendar outside the five handled subtypes.
        throw new IllegalArgumentException("Unsupported calendar type");
    }
}
