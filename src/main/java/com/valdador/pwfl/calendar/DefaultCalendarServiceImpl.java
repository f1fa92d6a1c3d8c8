/*
 * Serves a user's default calendar. It resolves the calendar through the provider and gathers the
 * events the user owns plus the events they are invited to. It then hands the combined list to the
 * recurrence helper to expand within the requested interval. Event creation is delegated to the
 * user-calendar service. A share link ties a random identifier to the user; building an iCal feed
 * for a link looks up that user, reuses the same event-gathering method with no bounds, and passes
 * the result to the iCal builder.
 */
package com.valdador.pwfl.calendar;

import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.calendar.event.EventInvitationStatus;
import com.valdador.pwfl.calendar.event.EventRruleHelper;
import com.valdador.pwfl.calendar.event.UserCalendarEvent;
import com.valdador.pwfl.calendar.event.UserCalendarEventEntityDao;
import com.valdador.pwfl.calendar.event.UserCalendarEventParticipantEntityDao;
import com.valdador.pwfl.calendar.exception.UserCalendarNotFoundException;
import com.valdador.pwfl.calendar.resource.exception.CalendarResourceGroupNotAllowedException;
import com.valdador.pwfl.calendar.resource.exception.CalendarResourceNotFoundException;
import com.valdador.pwfl.calendar.resource.exception.CalendarResourcePermissionException;
import com.valdador.pwfl.calendar.share.DefaultCalendarShareLinkEntity;
import com.valdador.pwfl.calendar.share.DefaultCalendarShareLinkEntityDao;
import com.valdador.pwfl.calendar.support.CalendarMapper;
import com.valdador.pwfl.calendar.support.IcalCalendarBuilder;
import com.valdador.pwfl.i18n.MessageHelperBean;
import com.valdador.pwfl.util.exception.EmptyPropertyException;

import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import lombok.AllArgsConstructor;
import net.fortuna.ical4j.model.Calendar;
import org.jetbrains.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional
@AllArgsConstructor(onConstructor = @__(@Autowired))
public class DefaultCalendarServiceImpl implements DefaultCalendarService {

    private final DefaultCalendarProvider defaultCalendarProvider;

    private final UserCalendarEventEntityDao userCalendarEventDao;

    private final UserCalendarEventParticipantEntityDao userCalendarEventParticipantEntityDao;

    private final CalendarMapper calendarMapper;

    private final EventRruleHelper eventRruleHelper;

    private final UserCalendarService userCalendarService;

    private final DefaultCalendarShareLinkEntityDao shareLinkDao;

    private final IcalCalendarBuilder icalCalendarBuilder;

    private final MessageHelperBean messageHelper;

    @Override
    public DefaultCalendar getDefaultCalendarForUser(User user) {
        return defaultCalendarProvider.getDefaultCalendarForUser(user);
    }

    @Override
    public List<UserCalendarEvent> getEventsForDefaultCalendarByInterval(User user, @Nullable OffsetDateTime fromDateTime, @Nullable OffsetDateTime toDateTime) {
        // Fetched once and reused because each owned event is mapped against this same calendar.
        final DefaultCalendar defaultCalendar = getDefaultCalendarForUser(user);

        List<UserCalendarEvent> allEvents = new ArrayList<>();

        final List<UserCalendarEvent> eventsOwnedByUser = userCalendarEventDao.findByUserAndInterval(user, fromDateTime, toDateTime)
                .stream()
                .map(entity -> calendarMapper.toUserCalendarEvent(entity, defaultCalendar))
                .toList();

        allEvents.addAll(eventsOwnedByUser);

        final List<UserCalendarEvent> eventsUserHasBeenInvited = userCalendarEventDao.findByInvitedUserAndInterval(user, fromDateTime, toDateTime)
                .stream()
                .map(entity -> {
                    // An invited event with no calendar of its own is mapped against its owner's
                    // default calendar, not the viewer's, which costs one provider lookup per such
                    // event.
                    if(entity.getCalendar() == null) {
                        DefaultCalendar defaultUserCalendar = getDefaultCalendarForUser(entity.getOwner());
                        return calendarMapper.toUserCalendarEvent(entity, defaultUserCalendar);
                    }
                    return calendarMapper.toUserCalendarEvent(entity);
                })
                .filter(event -> {
                    // filter out cancelled invitation events declined by user
                    final boolean isDeclinedByUser = event.getParticipants().stream()
                            .anyMatch(invitation -> invitation.getUser().equals(user) && invitation.getStatus().equals(EventInvitationStatus.DECLINED));
                    // Keeps an event unless it is both cancelled and declined by this user:
                    // cancelled and declined is dropped, cancelled but not declined stays, and
                    // declined but not cancelled stays.
                    return !event.isCancelled() || !isDeclinedByUser;
                })
                .toList();

        // Owned events come first and invited ones after; the recurrence helper receives this
        // combined list with the same bounds, either of which may be null.
        allEvents.addAll(eventsUserHasBeenInvited);

        // expand recurring events within the interval
        return eventRruleHelper.handleRecurrenceEvents(allEvents, fromDateTime, toDateTime);
    }

    @Override
    public UserCalendarEvent createEvent(User user, UserCalendarEvent event) throws EmptyPropertyException,
            IllegalArgumentException, CalendarResourceNotFoundException, CalendarResourcePermissionException, CalendarResourceGroupNotAllowedException {
        // Delegates with null as the first argument, so any validation of the event happens in the
        // user-calendar service.
        return userCalendarService.createEvent(null, user, event);
    }

    @Override
    public String generateDefaultCalendarShareLink(User user) {
        // return the existing share link if the user's default calendar already has one
        DefaultCalendar defaultCalendarForUser = getDefaultCalendarForUser(user);

        // An existing identifier is returned unchanged, so repeated calls keep the same link
        // instead of saving another record.
        if (defaultCalendarForUser.getShareLinkId() != null) {
            return defaultCalendarForUser.getShareLinkId();
        }
        // generate a unique share link id for the calendar
        final String shareLinkId = UUID.randomUUID().toString();
        // save the share link
        final DefaultCalendarShareLinkEntity shareLink = new DefaultCalendarShareLinkEntity(user, shareLinkId);
        shareLinkDao.save(shareLink);
        return shareLinkId;
    }

    @Override
    public Calendar buildIcalCalendarForShareLinkId(String shareLinkId) throws IllegalArgumentException {
        if (shareLinkId == null) {
            // A missing identifier fails before any lookup. An identifier with no stored link
            // fails below with UserCalendarNotFoundException, which carries the identifier in its
            // message.
            throw new IllegalArgumentException(messageHelper.getMessage("Nie_podano_wymaganych_parametrow"));
        }

        // get the owner of the share link
        final User user = shareLinkDao.findOneByShareLinkId(shareLinkId).map(DefaultCalendarShareLinkEntity::getUser).orElseThrow(() -> new UserCalendarNotFoundException(messageHelper.getMessage("Nie_znaleziono_kalendarza_pod_wskazanym_linkiem", new Object[]{shareLinkId})));

        // Both bounds are null, so no interval is requested; the feed still includes invited
        // events and passes through recurrence handling.
        final List<UserCalendarEvent> events = getEventsForDefaultCalendarByInterval(user, null, null);

        return icalCalendarBuilder.buildIcalCalendar(events);
    }

    @Override
    public void deleteUserCalendarShareLink(User user) {
        Optional<DefaultCalendarShareLinkEntity> shareLink = shareLinkDao.findOneByUser(user);
        // Deleting when no link exists is a silent no-op rather than an error.
        if(shareLink.isEmpty()){
            return;
        }
        shareLinkDao.delete(shareLink.get());
    }

}
