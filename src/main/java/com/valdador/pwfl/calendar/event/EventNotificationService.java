/*
 * Tells each participant of a calendar event that they were invited. For every participant it
 * first adds an in-app notification through NotificationManager and then, if the user has an email
 * address, sends an email through EmailService. Both messages fill the same invitation template
 * with the event title and the owner's display name. The in-app text uses messageHelper's default
 * locale, while the email uses the locale EmailSupportService resolves for the recipient. A
 * MessagingException for one participant is logged and does not stop the rest.
 */
package com.valdador.pwfl.calendar.event;

import com.talrarex.database.notifications.Notification;
import com.talrarex.util.notifications.NotificationManager;
import com.talrarex.util.notifications.NotificationReceiver;
import com.talrarex.util.notifications.NotificationReceiverType;
import com.valdador.pwfl.administration.email.EmailMessage;
import com.valdador.pwfl.administration.email.EmailService;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.security.service.EmailSupportService;
import com.valdador.pwfl.i18n.MessageHelperBean;

import jakarta.mail.MessagingException;

import java.util.Locale;

import lombok.AllArgsConstructor;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional
@AllArgsConstructor(onConstructor = @__(@Autowired))
public class EventNotificationService {

    private static final Logger log = LoggerFactory.getLogger(EventNotificationService.class);

    private final EmailService emailService;
    private final EmailSupportService emailSupportService;
    private final MessageHelperBean messageHelper;

    public void notifyParticipants(UserCalendarEvent userCalendarEvent) {
        // A null or empty participant collection sends nothing.
        if (CollectionUtils.isEmpty(userCalendarEvent.getParticipants())) {
            return;
        }
        userCalendarEvent.getParticipants().forEach(participant -> notifyParticipant(participant, userCalendarEvent));
    }

    public void notifyParticipant(UserCalendarEventParticipant participant, UserCalendarEvent userCalendarEvent) {
        // The in-app notification goes out before the email is tried, so it is delivered even when
        // the email fails. Only MessagingException is caught here; any other exception propagates
        // and ends the loop in notifyParticipants.
        sendSystemNotification(participant.getUser(), userCalendarEvent);
        try {
            sendEmailNotification(participant.getUser(), userCalendarEvent);
        } catch (MessagingException e) {
            log.info("Error on sending email notification", e);
        }
    }

    private void sendSystemNotification(User notificationReceiver, UserCalendarEvent userCalendarEvent) {
        // The owner is shown by full name when it has non-whitespace text, otherwise by user name;
        // a full name of only spaces counts as blank.
        String eventOwnerName = StringUtils.isNotBlank(userCalendarEvent.getOwner().getFullName()) ? userCalendarEvent.getOwner().getFullName() : userCalendarEvent.getOwner().getUserName();
        String notificationMessage = messageHelper.getMessage("User_calendar_event_invitation_template",
                new Object[]{userCalendarEvent.getTitle(), eventOwnerName});
        // Every in-app invitation is sent under the fixed sender "System" to a single user,
        // addressed by user name.
        Notification notification = new Notification("System", notificationMessage);
        NotificationReceiver receiver = new NotificationReceiver(NotificationReceiverType.USER, notificationReceiver.getUserName());
        log.debug("Sending system notification about event invitation to user {}", notificationReceiver.getUserName());
        NotificationManager.add(notification, receiver);
    }

    private void sendEmailNotification(User user, UserCalendarEvent userCalendarEvent) throws MessagingException {
        // Only a null or zero-length address skips the email; any other value is passed on as the
        // recipient.
        if (StringUtils.isEmpty(user.getEmail())) {
            return;
        }
        log.info("Sending event invitation email to {} for user {}", user.getEmail(), user.getUserName());
        Locale locale = emailSupportService.getUserLocale(user);
        String eventOwnerName = StringUtils.isNotBlank(userCalendarEvent.getOwner().getFullName()) ? userCalendarEvent.getOwner().getFullName() : userCalendarEvent.getOwner().getUserName();
        String emailMessageContent = messageHelper.getMessage("User_calendar_event_invitation_template", locale,
                new Object[]{userCalendarEvent.getTitle(), eventOwnerName});
        EmailMessage emailMessage = EmailMessage.builder()
                .recipient(user.getEmail())
                .subject(messageHelper.getMessage("User_calendar_event_invitation_email_subject", locale, new Object[0]))
                .content(emailMessageContent)
                .build();
        emailService.send(emailMessage);
        log.info("Event invitation email for user {} has been sent", user.getUserName());
    }
}
