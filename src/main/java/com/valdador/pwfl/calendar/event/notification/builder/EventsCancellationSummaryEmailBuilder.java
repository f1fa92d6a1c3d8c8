/*
 * Builds the HTML email that tells one user which of their calendar events were cancelled because
 * a calendar resource was deactivated. buildEmailMessage reads the locale-specific template
 * through EmailSupportService. It takes the subject from a message key filled with the resource's
 * translated name. It then collects three placeholder values: the escaped resource name, the
 * escaped event titles joined by line breaks, and a link to the calendar page. The caller must
 * pass the nested EventCancellationSummaryEmailBuilderParams, which carries the events and the
 * resource alongside the locale and user. The template text and the placeholder map travel
 * separately in the resulting EmailMessage.
 */
package com.valdador.pwfl.calendar.event.notification.builder;

import com.valdador.pwfl.administration.email.EmailMessage;
import com.valdador.pwfl.administration.system.SystemPropertiesHelper;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.security.service.EmailSupportService;
import com.valdador.pwfl.calendar.event.Event;
import com.valdador.pwfl.calendar.event.UserCalendarEvent;
import com.valdador.pwfl.calendar.resource.CalendarResource;
import com.valdador.pwfl.calendar.resource.CalendarResourceTranslationService;
import com.valdador.pwfl.i18n.MessageHelperBean;
import com.valdador.pwfl.translation.configElements.TranslatedFieldType;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.Getter;
import lombok.RequiredArgsConstructor;
import lombok.SneakyThrows;

import org.apache.commons.io.IOUtils;
import org.dmfs.rfc5545.recur.InvalidRecurrenceRuleException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
@RequiredArgsConstructor(onConstructor = @__(@Autowired))
public class EventsCancellationSummaryEmailBuilder implements EventNotificationEmailBuilder {

    /**
     * Appended directly to the prefix from SystemPropertiesHelper, with no separator added, to
     * form the calendar link in the body.
     */
    private static final String CALENDAR_URL = "/Calendar.do";
    /**
     * Template base path; EmailSupportService receives it together with the recipient's locale.
     */
    private static final String EVENT_CANCELLATION_TEMPLATE_PATH = "/templates/calendarEventsCancellationSummary";

    private final SystemPropertiesHelper systemPropertiesHelper;
    private final EmailSupportService emailSupportService;
    private final MessageHelperBean messageHelper;
    private final CalendarResourceTranslationService calendarResourceTranslationService;

    /**
     * Ties this builder to the notification type for cancellations caused by resource
     * deactivation.
     */
    @Override
    public EventNotificationEmailType emailType() {
        return EventNotificationEmailType.CANCELLATION_RESOURCE_DEACTIVATION;
    }

    @Override
    @SneakyThrows
    public EmailMessage buildEmailMessage(final EmailBuilderParams params) {
        // The cast assumes the caller passed the nested params subclass; any other
        // EmailBuilderParams fails here with ClassCastException before the template is opened.
        final var builderParams = (EventCancellationSummaryEmailBuilderParams) params;
        // try-with-resources closes the template stream once its text is read, and also when
        // building the subject or the parameters throws.
        try (final var emailTemplate = getEmailTemplate(builderParams.getLocale())) {
            final String emailContent = IOUtils.toString(emailTemplate, StandardCharsets.UTF_8);
            // The subject gets the plain translated name; only the values placed into the HTML
            // body are escaped.
            final String subject = getEmailSubject(builderParams.getLocale(), builderParams.getCalendarResource());
            final Map<String, String> templateParams = buildTemplateParams(builderParams);

            // The content is the raw template with its placeholders untouched, the values for them
            // travel in params, and isHtml marks the body as HTML.
            return EmailMessage.builder()
                    .recipient(builderParams.getUser().getEmail())
                    .subject(subject)
                    .content(emailContent)
                    .params(templateParams)
                    .isHtml(true)
                    .build();
        } catch (Exception e) {
            throw e;
        }
    }

    /**
     * Returns an open stream that the caller must close, as buildEmailMessage does with
     * try-with-resources.
     */
    public InputStream getEmailTemplate(final Locale locale) {
        return emailSupportService.getEmailTemplate(EVENT_CANCELLATION_TEMPLATE_PATH, locale);
    }

    /**
     * The message key takes a single argument, filled with the resource name translated for the
     * recipient's locale.
     */
    private String getEmailSubject(final Locale locale, final CalendarResource calendarResource) {
        final var resourceName = getCalendarResourceTranslation(locale, calendarResource);
        return messageHelper.getMessage("User_calendar_event_cancellation_due_to_resource_deactivation_email_subject", locale, new Object[]{resourceName});
    }

    private Map<String, String> buildTemplateParams(final EventCancellationSummaryEmailBuilderParams params) throws InvalidRecurrenceRuleException {
        final Map<String, String> templateParams = new HashMap<>();
        final var resourceName = escapeHtml(getCalendarResourceTranslation(params.getLocale(), params.getCalendarResource()));
        // Each title is escaped before joining, so the "<br>" separators stay real line breaks.
        // For two events, "Team" and "Q&A", the result is "Team<br>Q&amp;A". No events give an
        // empty string.
        final var eventLines = params.getEvents().stream()
                .map(Event::getTitle)
                .map(EventsCancellationSummaryEmailBuilder::escapeHtml)
                .collect(Collectors.joining("<br>"));
        // Built from system properties rather than from user data, the link is the one value that
        // does not pass through escapeHtml.
        final var calendarUrl = systemPropertiesHelper.prepareHttpLinkParameter() + CALENDAR_URL;

        templateParams.put("@resourceName@", resourceName);
        templateParams.put("@eventLines@", eventLines);
        templateParams.put("@calendarUrl@", calendarUrl);

        return templateParams;
    }

    /**
     * Both the resource name and the event titles come from user data and land in HTML mail, so
     * the five markup characters are replaced. For example, "A&B <x>" becomes "A&amp;B &lt;x&gt;".
     * A null input stays null.
     */
    private static String escapeHtml(final String text) {
        if (text == null) {
            return null;
        }
        // Capacity starts at the input length and grows as entity strings lengthen the output.
        final StringBuilder escaped = new StringBuilder(text.length());
        for (final char c : text.toCharArray()) {
            switch (c) {
                case '&' -> escaped.append("&amp;");
                case '<' -> escaped.append("&lt;");
                case '>' -> escaped.append("&gt;");
                case '"' -> escaped.append("&quot;");
                case '\'' -> escaped.append("&#39;");
                // All other characters, including non-ASCII ones, are copied unchanged.
                default -> escaped.append(c);
            }
        }
        return escaped.toString();
    }

    /**
     * Looks up the NAME field translation by resource id, so calendarResource must not be null; it
     * is called once for the subject and once for the body.
     */
    private String getCalendarResourceTranslation(final Locale locale, final CalendarResource calendarResource) {
        return calendarResourceTranslationService.getCalendarResourceTranslation(calendarResource.getId(), TranslatedFieldType.NAME, locale);
    }

    /**
     * Carries the affected events and the deactivated resource alongside the locale and user
     * passed to the parent constructor. Both are stored as the references passed in, not copied.
     */
    public static class EventCancellationSummaryEmailBuilderParams extends EmailBuilderParams {
        @Getter
        private final List<UserCalendarEvent> events;
        @Getter
        private final CalendarResource calendarResource;

        public EventCancellationSummaryEmailBuilderParams(Locale locale, User user, List<UserCalendarEvent> events, CalendarResource calendarResource) {
            super(locale, user);
            this.events = events;
            this.calendarResource = calendarResource;
        }
    }
}
