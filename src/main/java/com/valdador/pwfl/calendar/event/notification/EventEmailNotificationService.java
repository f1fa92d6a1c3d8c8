/*
 * Builds and sends calendar-event notification emails for invitations, cancellations, cancellation
 * summaries after a resource is deactivated, and updates. Each public method resolves the user's
 * locale from their language setting and wraps its inputs in a type-specific params object. It
 * then takes the matching builder from the registry and hands the built message to an asynchronous
 * send on ThreadPoolExecutor. Exceptions while building are logged in the public method, and
 * exceptions while sending are logged inside the background task, so neither reaches the caller.
 */
package com.valdador.pwfl.calendar.event.notification;

import com.valdador.pwfl.administration.email.EmailMessage;
import com.valdador.pwfl.administration.email.EmailService;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserSettingsService;
import com.valdador.pwfl.calendar.event.UserCalendarEvent;
import com.valdador.pwfl.calendar.event.notification.builder.EventCancellationEmailBuilder;
import com.valdador.pwfl.calendar.event.notification.builder.EventInvitationEmailBuilder;
import com.valdador.pwfl.calendar.event.notification.builder.EventNotificationEmailBuilder;
import com.valdador.pwfl.calendar.event.notification.builder.EventNotificationEmailBuilderRegistry;
import com.valdador.pwfl.calendar.event.notification.builder.EventNotificationEmailType;
import com.valdador.pwfl.calendar.event.notification.builder.EventUpdateEmailBuilder;
import com.valdador.pwfl.calendar.event.notification.builder.EventsCancellationSummaryEmailBuilder;
import com.valdador.pwfl.calendar.resource.CalendarResource;
import com.valdador.pwfl.util.ThreadPoolExecutor;

import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.experimental.FieldDefaults;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Slf4j
@Component
@AllArgsConstructor(onConstructor_ = @Autowired)
@FieldDefaults(level = AccessLevel.PRIVATE, makeFinal = true)
public class EventEmailNotificationService {

	/**
	 * Shared by the catch blocks of all four public methods, with the notification type filled
	 * into the placeholder.
	 */
	private static final String EMAIL_NOTIFICATION_EXCEPTION_TEMPLATE = "Error preparing email notification of type [%s]";

	EventNotificationEmailBuilderRegistry emailBuilderRegistry;
	EmailService emailService;
	UserSettingsService userSettingsService;

	/**
	 * Delivery runs on the shared pool, so the caller returns before the email is sent. This inner
	 * catch is the only place send failures are handled, because the caller's try block has
	 * already exited by the time the task runs.
	 */
	private void sendEventNotificationEmail(EmailMessage emailMessage, EventNotificationEmailType type) {
		ThreadPoolExecutor.execute(() -> {
			try {
				String recipients = emailMessage.getRecipients().stream().collect(Collectors.joining(", "));
				log.info("Sending event email notification of type [{}] for following emails: {}", type, recipients);
				emailService.send(emailMessage);
				log.info("Event email notification of type [{}] for user {} has been sent", type, recipients);
			} catch (Exception e) {
				log.error("Error on sending event email notification of type [%s]".formatted(type), e);
			}
		});
	}

	/**
	 * Follows the same sequence as the other public methods: locale, then params, then registry
	 * builder, then asynchronous send.
	 */
	public void sendEventInvitationEmail(UserCalendarEvent event, User user) {
		var type = EventNotificationEmailType.INVITATION;
		try {
			Locale locale = getUserLocale(user);
			var params = new EventInvitationEmailBuilder.EventInvitationEmailBuilderParams(locale, user, event);

			// The builder is chosen by type, and the params object built above is the one passed
			// to it.
			EventNotificationEmailBuilder invitationEmailBuilder = emailBuilderRegistry.getBuilder(type);
			EmailMessage emailMessage = invitationEmailBuilder.buildEmailMessage(params);
			sendEventNotificationEmail(emailMessage, type);

		} catch (Exception e) {
			log.error(EMAIL_NOTIFICATION_EXCEPTION_TEMPLATE.formatted(type), e);
		}
	}

	public void sendEventCancellationEmail(UserCalendarEvent event, User user) {
		var type = EventNotificationEmailType.CANCELLATION;
		try {
			Locale locale = getUserLocale(user);
			var params =
					new EventCancellationEmailBuilder.EventCancellationEmailBuilderParams(locale, user, event);

			EventNotificationEmailBuilder cancellationEmailBuilder = emailBuilderRegistry.getBuilder(type);
			EmailMessage emailMessage = cancellationEmailBuilder.buildEmailMessage(params);
			sendEventNotificationEmail(emailMessage, type);

		} catch (Exception e) {
			log.error(EMAIL_NOTIFICATION_EXCEPTION_TEMPLATE.formatted(type), e);
		}
	}

	/**
	 * Sends one summary email that lists all of this user's events cancelled because the resource
	 * was deactivated, rather than one email per event.
	 */
	public void sendEventCancellationDueToResourceDeactivationEmail(
			User user, List<UserCalendarEvent> events, CalendarResource calendarResource) {
		var type = EventNotificationEmailType.CANCELLATION_RESOURCE_DEACTIVATION;
		try {
			Locale locale = getUserLocale(user);
			var params = new EventsCancellationSummaryEmailBuilder.EventCancellationSummaryEmailBuilderParams(
					locale, user, events, calendarResource
			);

			EventNotificationEmailBuilder cancellationSummaryEmailBuilder = emailBuilderRegistry.getBuilder(type);
			EmailMessage emailMessage = cancellationSummaryEmailBuilder.buildEmailMessage(params);
			sendEventNotificationEmail(emailMessage, type);

		} catch (Exception e) {
			log.error(EMAIL_NOTIFICATION_EXCEPTION_TEMPLATE.formatted(type), e);
		}
	}

	/**
	 * Both the original and the updated event go to the builder in that order.
	 */
	public void sendEventUpdateEmail(User user, UserCalendarEvent originalEvent, UserCalendarEvent updatedEvent) {
		var type = EventNotificationEmailType.UPDATE;
		try {
			Locale locale = getUserLocale(user);
			var params =
					new EventUpdateEmailBuilder.EventUpdateEmailBuilderParams(locale, user, originalEvent,
							updatedEvent);

			EventNotificationEmailBuilder eventUpdateEmailBuilder = emailBuilderRegistry.getBuilder(type);
			EmailMessage emailMessage = eventUpdateEmailBuilder.buildEmailMessage(params);
			sendEventNotificationEmail(emailMessage, type);

		} catch (Exception e) {
			log.error(EMAIL_NOTIFICATION_EXCEPTION_TEMPLATE.formatted(type), e);
		}
	}

	/**
	 * Looks up the LANGUAGE setting by user name. A null, blank or "default" value falls back to
	 * Polish, so it never returns null.
	 */
	private Locale getUserLocale(User user) {
		String locale = userSettingsService.getSetting(user.getUserName(), UserSettingsService.UserSetting.LANGUAGE);
		if (!StringUtils.isBlank(locale) && !locale.equals("default")) {
			// The setting is used as a bare language code with no country; for example, "en" gives
			// Locale("en").
			return new Locale(locale);
		}
		return new Locale("pl");
	}

}
