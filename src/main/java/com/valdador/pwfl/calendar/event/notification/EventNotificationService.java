/*
 * Turns calendar event changes into in-app system notifications and e-mails: invitations,
 * cancellations, participant responses, updates and resource deactivation. Invitations and
 * cancellations send a localized system message through NotificationManager and also an e-mail
 * through EventEmailNotificationService. Participant responses send only a system message to the
 * owner, while updates and resource deactivation send only e-mails. Each e-mail path is skipped
 * with an info log when the receiver has no e-mail address. System messages are resolved through
 * MessageHelperBean in the receiver's language setting, falling back to Polish.
 */
package com.valdador.pwfl.calendar.event.notification;

import com.talrarex.database.notifications.Notification;
import com.talrarex.util.notifications.NotificationManager;
import com.talrarex.util.notifications.NotificationReceiver;
import com.talrarex.util.notifications.NotificationReceiverType;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserSettingsService;
import com.valdador.pwfl.calendar.event.UserCalendarEvent;
import com.valdador.pwfl.calendar.resource.CalendarResource;
import com.valdador.pwfl.calendar.user.UserCalendarEventParticipant;
import com.valdador.pwfl.calendar.user.UserCalendarEventParticipantEntity;
import com.valdador.pwfl.i18n.MessageHelperBean;

import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@RequiredArgsConstructor(onConstructor = @__(@Autowired))
@Transactional
@Slf4j
public class EventNotificationService {

    private final UserSettingsService userSettingsService;
    private final MessageHelperBean messageHelper;
    private final EventEmailNotificationService eventEmailNotificationService;

    /**
     * The system notification goes out first and does not depend on an e-mail address, so a user
     * without one still gets the in-app message.
     */
    public void notifyParticipantAboutNewEvent(UserCalendarEventParticipant participant, UserCalendarEvent userCalendarEvent) {
        sendSystemNotificationAboutEventInvitation(participant.getUser(), userCalendarEvent);
        sendEmailInvitation(participant.getUser(), userCalendarEvent);
    }

    private void sendSystemNotificationAboutEventInvitation(User notificationReceiver, UserCalendarEvent userCalendarEvent) {
        // The owner's full name is shown when it is not blank, otherwise the login name; a full
        // name of only spaces therefore falls back to the user name.
        String eventOwnerName = StringUtils.isNotBlank(userCalendarEvent.getOwner().getFullName())
                ? userCalendarEvent.getOwner().getFullName()
                : userCalendarEvent.getOwner().getUserName();
        // The language is looked up for the receiver, not for the event owner.
        Locale locale = getUserLocale(notificationReceiver.getUserName());
        // Template arguments are passed as event title first, then owner name.
        String notificationMessage = messageHelper.getMessage("User_calendar_event_invitation_template",
                locale,
                userCalendarEvent.getTitle(), eventOwnerName);

        log.debug("Sending system notification about event invitation to user {}", notificationReceiver.getUserName());
        sendSystemNotification(notificationMessage, notificationReceiver);
    }

    private void sendEmailInvitation(User user, UserCalendarEvent userCalendarEvent) {
        // isEmpty is true only for null or "", so an address of only spaces is still handed to the
        // e-mail service.
        if (StringUtils.isEmpty(user.getEmail())) {
            log.info("No email defined for user {}. Skipping sending e-mail invitation.", user.getUserName());
            return;
        }

        eventEmailNotificationService.sendEventInvitationEmail(userCalendarEvent, user);
    }

    /**
     * Mirrors the invitation flow: a system message first, then an e-mail only if an address
     * exists.
     */
    public void notifyParticipantAboutEventCancellation(UserCalendarEventParticipant participant, UserCalendarEvent userCalendarEvent) {
        sendSystemNotificationAboutEventCancellation(participant.getUser(), userCalendarEvent);
        sendEventCancellationEmail(participant.getUser(), userCalendarEvent);
    }

    private void sendSystemNotificationAboutEventCancellation(User notificationReceiver, UserCalendarEvent userCalendarEvent) {
        String eventOwnerName = StringUtils.isNotBlank(userCalendarEvent.getOwner().getFullName())
                ? userCalendarEvent.getOwner().getFullName()
                : userCalendarEvent.getOwner().getUserName();
        Locale locale = getUserLocale(notificationReceiver.getUserName());
        String notificationMessage = messageHelper.getMessage("User_calendar_event_cancellation_template",
                locale,
                userCalendarEvent.getTitle(), eventOwnerName);

        log.debug("Sending system notification about event cancellation to user {}", notificationReceiver.getUserName());
        sendSystemNotification(notificationMessage, notificationReceiver);
    }

    private void sendEventCancellationEmail(User user, UserCalendarEvent userCalendarEvent) {
        if (StringUtils.isEmpty(user.getEmail())) {
            log.info("No email defined for user {}. Skipping sending e-mail about event cancellation.", user.getUserName());
            return;
        }

        eventEmailNotificationService.sendEventCancellationEmail(userCalendarEvent, user);
    }

    /**
     * The receiver is the event owner, and the message is written in the owner's language.
     */
    public void notifyEventOwnerAboutParticipantResponse(UserCalendarEventParticipant participant, UserCalendarEvent event) {
        String status = participant.getStatus().name();
        String participantName = StringUtils.isNotBlank(participant.getUser().getFullName())
                ? participant.getUser().getFullName()
                : participant.getUser().getUserName();
        Locale locale = getUserLocale(event.getOwner().getUserName());
        // The key is the template prefix plus the status enum constant name, so every status needs
        // its own message key. Arguments here are participant name then title, the reverse of the
        // invitation and cancellation templates.
        String notificationMessage = messageHelper.getMessage("User_calendar_event_participant_status_change_template_" + status,
                locale,
                participantName, event.getTitle());

        log.debug("Sending system notification regarding event participant status change to user {}", event.getOwner().getUserName());
        sendSystemNotification(notificationMessage, event.getOwner());
    }

    /**
     * Only an e-mail is sent here, with no system notification, and the whole list of affected
     * events goes into one message.
     */
    public void notifyEventOwnerAboutEventCancellationDueToResourceDeactivation(User eventOwner,
                                                                                List<UserCalendarEvent> events,
                                                                                CalendarResource calendarResource) {
        if (StringUtils.isEmpty(eventOwner.getEmail())) {
            log.info("No email defined for user {}. Skipping sending e-mail about event cancellation.", eventOwner.getUserName());
            return;
        }

        eventEmailNotificationService.sendEventCancellationDueToResourceDeactivationEmail(eventOwner, events, calendarResource);
    }

    /**
     * The change check runs once for the event pair. If it passes, each user in the given
     * participant set is e-mailed, and the set is taken as passed rather than read from either
     * event.
     */
    public void notifyParticipantsAboutUpdatedEvent(Set<UserCalendarEventParticipantEntity> participants,
                                                    UserCalendarEvent originalEvent,
                                                    UserCalendarEvent updatedEvent) {
        if (!shouldSendNotificationAboutUpdatedEvent(originalEvent, updatedEvent)) {
            return;
        }

        participants.forEach(participant -> notifyParticipantAboutUpdatedEvent(participant.getUser(), originalEvent, updatedEvent));
    }

    /**
     * Returns true at the first tracked field that differs and false only if all match. Fields not
     * checked here never trigger an e-mail.
     */
    private boolean shouldSendNotificationAboutUpdatedEvent(UserCalendarEvent originalEvent, UserCalendarEvent updatedEvent) {
        // Titles are compared after trimming, so "Meeting " and "Meeting" count as unchanged.
        if (!originalEvent.getTitle().trim().equals(updatedEvent.getTitle().trim())) {
            return true;
        }

        // Relies on the participant collection's own equals, so the result depends on that
        // collection type and its element equality.
        if (!Objects.equals(originalEvent.getParticipants(), updatedEvent.getParticipants())) {
            return true;
        }

        // Resource ids are copied into sets, so order and duplicates are ignored: [1, 2, 2] and
        // [2, 1] are equal. Null on both sides is equal, and null against any list is a change.
        if (!Objects.equals(originalEvent.getResourceIds() != null ? new HashSet<>(originalEvent.getResourceIds()) : null,
                updatedEvent.getResourceIds() != null ? new HashSet<>(updatedEvent.getResourceIds()) : null)) {
            return true;
        }

        if (!Objects.equals(originalEvent.getOwner(), updatedEvent.getOwner())) {
            return true;
        }

        if (!Objects.equals(originalEvent.getRecurrenceDefinition(), updatedEvent.getRecurrenceDefinition())) {
            return true;
        }

        if (!Objects.equals(originalEvent.getTimeZone(), updatedEvent.getTimeZone())) {
            return true;
        }

        if (!Objects.equals(originalEvent.getDescription(), updatedEvent.getDescription())) {
            return true;
        }

        if (!Objects.equals(originalEvent.getStartDateTimeUTC(), updatedEvent.getStartDateTimeUTC())) {
            return true;
        }

        if (!Objects.equals(originalEvent.getEndDateTimeUTC(), updatedEvent.getEndDateTimeUTC())) {
            return true;
        }

        // The two primitive booleans are boxed here; this is a plain value comparison.
        if (!Objects.equals(originalEvent.isAllDay(), updatedEvent.isAllDay())) {
            return true;
        }

        return false;
    }

    private void notifyParticipantAboutUpdatedEvent(User participant, UserCalendarEvent originalEvent, UserCalendarEvent updatedEvent) {
        if (StringUtils.isEmpty(participant.getEmail())) {
            log.info("No email defined for user {}. Skipping sending e-mail about event update.", participant.getUserName());
            return;
        }

        eventEmailNotificationService.sendEventUpdateEmail(participant, originalEvent, updatedEvent);
    }

    /**
     * Every system notification carries the sender label "System" and is addressed to a USER-type
     * receiver identified by login name. Delivery is handed to the static NotificationManager.
     */
    private void sendSystemNotification(String notificationMessage, User notificationReceiver) {
        Notification notification = new Notification("System", notificationMessage);
        NotificationReceiver receiver = new NotificationReceiver(NotificationReceiverType.USER,
                notificationReceiver.getUserName());
        NotificationManager.add(notification, receiver);
    }

    /**
     * Reads the LANGUAGE user setting. A blank value or the literal "default" yields Polish; any
     * other value is passed as the language to the Locale constructor, so "en" gives an English
     * locale.
     */
    private Locale getUserLocale(String userName) {
        String locale = userSettingsService.getSetting(userName, UserSettingsService.UserSetting.LANGUAGE);
        if (StringUtils.isBlank(locale) || locale.equals("default")) {
            return new Locale("pl");
        }
        return new Locale(locale);
    }
}
