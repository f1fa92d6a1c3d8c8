/*
 * Builds each user's default calendar on the fly, serves its events, and manages the one share
 * link that exports that calendar as iCalendar. getDefaultCalendarForUser is the hub: it builds a
 * DefaultCalendar with no id from the stored share link, and the event, link and export methods
 * all start from it. Events come from two DAO queries, owned and invited, which are merged and
 * then passed through the recurrence helper. Export maps a share link id back to its user,
 * collects that user's events with no date bounds and hands them to the iCalendar builder. The
 * class-level transaction annotation wraps every public method.
 */
package com.valdador.pwfl.calendar.defaultCalendar;

import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.calendar.DefaultCalendar;
import com.valdador.pwfl.calendar.defaultCalendar.api.DefaultCalendarService;
import com.valdador.pwfl.calendar.event.EventInvitationStatus;
import com.valdador.pwfl.calendar.event.EventRruleHelper;
import com.valdador.pwfl.calendar.event.UserCalendarEvent;
import com.valdador.pwfl.calendar.event.UserCalendarEventEntityDao;
import com.valdador.pwfl.calendar.exception.UserCalendarNotFoundException;
import com.valdador.pwfl.calendar.support.IcalCalendarBuilder;
import com.valdador.pwfl.calendar.user.UserCalendarMapper;
import com.valdador.pwfl.i18n.MessageHelperBean;
import com.valdador.pwfl.web.ui.DivanteColor;

import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.UUID;

import lombok.RequiredArgsConstructor;

import net.fortuna.ical4j.model.Calendar;

import org.jetbrains.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional
@RequiredArgsConstructor(onConstructor_ = @Autowired)
class DefaultCalendarServiceImpl implements DefaultCalendarService {

	private final UserCalendarEventEntityDao userCalendarEventDao;
	private final UserCalendarMapper calendarMapper;
	private final EventRruleHelper eventRruleHelper;
	private final DefaultCalendarShareLinkEntityDao shareLinkDao;
	private final IcalCalendarBuilder icalCalendarBuilder;
	private final MessageHelperBean messageHelper;

	/**
	 * Looks up the calendar's display-name message key in the given locale;
	 * getDefaultCalendarForUser uses the same key without a locale.
	 */
	@Override
	public String getCalendarTranslation(Locale locale) {
		return messageHelper.getMessage("Moj_kalendarz", locale);
	}

	@Override
	public DefaultCalendar getDefaultCalendarForUser(User user) {
		// A user with no stored link gets a null shareLinkId, which generateShareLink reads as the
		// signal to create one.
		String shareLinkId = shareLinkDao.findOneByUser(user)
				.map(DefaultCalendarShareLinkEntity::getShareLinkId)
				.orElse(null);

		// The calendar is never persisted, so its id stays null and it is rebuilt on each call;
		// its name and blue colour are fixed.
		return DefaultCalendar.builder()
				.id(null)
				.name(messageHelper.getMessage("Moj_kalendarz"))
				.owner(user)
				.shareLinkId(shareLinkId)
				.color(DivanteColor.BLUE.getHex())
				.build();
	}

	@Override
	public List<UserCalendarEvent> getEventsForCalendarByInterval(
			User user, @Nullable OffsetDateTime fromDateTime, @Nullable OffsetDateTime toDateTime
	) {
		DefaultCalendar defaultCalendar = getDefaultCalendarForUser(user);
		List<UserCalendarEvent> allEvents = new ArrayList<>();

		// Every owned event is attached to the requesting user's default calendar built above.
		List<UserCalendarEvent> eventsOwnedByUser = userCalendarEventDao
				.findByUserAndInterval(user, fromDateTime, toDateTime)
				.stream()
				.map(entity -> calendarMapper.toUserCalendarEvent(entity, defaultCalendar))
				.toList();
		allEvents.addAll(eventsOwnedByUser);

		List<UserCalendarEvent> eventsUserHasBeenInvited = userCalendarEventDao
				.findByInvitedUserAndInterval(user, fromDateTime, toDateTime)
				.stream()
				.map(entity -> {
					// An invited event with no calendar of its own belongs to its owner's default
					// calendar, so that calendar is rebuilt for the owner, costing one share-link
					// lookup per such event.
					if (entity.getCalendar() == null) {
						DefaultCalendar defaultUserCalendar = getDefaultCalendarForUser(entity.getOwner());
						return calendarMapper.toUserCalendarEvent(entity, defaultUserCalendar);
					}
					return calendarMapper.toUserCalendarEvent(entity);
				})
				.filter(event -> {
					// An event is dropped only when it is both cancelled and declined by this
					// user; a cancelled event the user has not declined stays, and so does a
					// declined event that is not cancelled.
					boolean isDeclinedByUser = event.getParticipants().stream()
							.anyMatch(invitation -> invitation.getUser().equals(user)
									&& invitation.getStatus().equals(EventInvitationStatus.DECLINED)
							);
					return !event.isCancelled() || !isDeclinedByUser;
				})
				.toList();
		allEvents.addAll(eventsUserHasBeenInvited);

		// Recurrence handling runs after filtering, on the merged list with the same bounds, so
		// owned and invited events are handled together.
		return eventRruleHelper.handleRecurrenceEvents(allEvents, fromDateTime, toDateTime);
	}

	@Override
	public String generateShareLink(User user) {
		DefaultCalendar defaultCalendarForUser = getDefaultCalendarForUser(user);

		// An existing link is reused, so repeated calls return the same id and do not store a
		// second row for the user.
		if (defaultCalendarForUser.getShareLinkId() != null) {
			return defaultCalendarForUser.getShareLinkId();
		}

		// A random UUID string becomes the link id; it is saved together with the user and
		// returned.
		String shareLinkId = UUID.randomUUID().toString();
		DefaultCalendarShareLinkEntity shareLink = new DefaultCalendarShareLinkEntity(user, shareLinkId);
		shareLinkDao.save(shareLink);

		return shareLinkId;
	}

	@Override
	public Calendar buildIcalCalendar(String shareLinkId) throws IllegalArgumentException {
		// A null id is rejected before any lookup, with a localized message.
		if (shareLinkId == null) {
			throw new IllegalArgumentException(messageHelper.getMessage("Nie_podano_wymaganych_parametrow"));
		}
		// An unknown link id raises UserCalendarNotFoundException, and the id is passed into the
		// message.
		User user = shareLinkDao.findOneByShareLinkId(shareLinkId)
						.map(DefaultCalendarShareLinkEntity::getUser)
						.orElseThrow(() -> new UserCalendarNotFoundException(messageHelper.getMessage("Nie_znaleziono_kalendarza_pod_wskazanym_linkiem", new Object[]{shareLinkId})));

		// Both bounds are null, which the interval method accepts, so the export is not limited to
		// a date range.
		List<UserCalendarEvent> events = getEventsForCalendarByInterval(user, null, null);

		return icalCalendarBuilder.buildIcalCalendar(events);
	}

	@Override
	public void deleteShareLink(User user) {
		Optional<DefaultCalendarShareLinkEntity> shareLink = shareLinkDao.findOneByUser(user);

		// Deleting when no link exists does nothing; after a delete, generateShareLink issues a
		// new random id and the old id no longer finds a user.
		if (shareLink.isEmpty()) {
			return;
		}
		shareLinkDao.delete(shareLink.get());
	}

}
