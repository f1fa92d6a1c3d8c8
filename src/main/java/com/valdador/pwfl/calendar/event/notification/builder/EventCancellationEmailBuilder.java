/*
 * Builds the HTML email that tells one user a calendar event was cancelled. As the CANCELLATION
 * builder, buildEmailMessage reads the template for the user's locale, looks up the localized
 * subject, and fills a map from "@...@" placeholder tokens to event details gathered through
 * EmailBuilderHelper, MessageHelperBean and SystemPropertiesHelper. The raw template text and the
 * placeholder map go into the EmailMessage separately, so no substitution happens here. Calls
 * share no state beyond the injected collaborators.
 */
package com.valdador.pwfl.calendar.event.notification.builder;

import static org.apache.commons.lang3.StringUtils.EMPTY;

import com.valdador.pwfl.administration.email.EmailMessage;
import com.valdador.pwfl.administration.system.SystemPropertiesHelper;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.security.service.EmailSupportService;
import com.valdador.pwfl.calendar.event.UserCalendarEvent;
import com.valdador.pwfl.i18n.MessageHelperBean;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import lombok.Getter;
import lombok.RequiredArgsConstructor;
import lombok.SneakyThrows;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;
import org.dmfs.rfc5545.recur.InvalidRecurrenceRuleException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@RequiredArgsConstructor(onConstructor_ = @Autowired)
@Component
public class EventCancellationEmailBuilder implements EventNotificationEmailBuilder {

    private static final String CALENDAR_URL = "/Calendar.do";
    /**
     * The template is resolved per locale by EmailSupportService.getEmailTemplate, so this path is
     * a base name rather than a single file.
     */
    private static final String EVENT_CANCELLATION_TEMPLATE_PATH = "/templates/calendarEventCancellation";
    /**
     * Label and value of an optional line. With the "Opis" label text "L" and description "a < b",
     * the result is "L: <strong>a &lt; b</strong>".
     */
    private static final String LINE_TEMPLATE = "%s: <strong>%s</strong>";

    private final EmailBuilderHelper emailBuilderHelper;
    private final SystemPropertiesHelper systemPropertiesHelper;
    private final EmailSupportService emailSupportService;
    private final MessageHelperBean messageHelper;

    @Override
    public EventNotificationEmailType emailType() {
        return EventNotificationEmailType.CANCELLATION;
    }

    /**
     * Lombok's SneakyThrows lets the checked IOException from reading or closing the template, and
     * InvalidRecurrenceRuleException from the date description, leave without being declared.
     */
    @SneakyThrows
    @Override
    public EmailMessage buildEmailMessage(EmailBuilderParams params) {
        // Callers must pass EventCancellationEmailBuilderParams; any other EmailBuilderParams
        // subtype fails here with ClassCastException.
        EventCancellationEmailBuilderParams builderParams = (EventCancellationEmailBuilderParams) params;

        // Try-with-resources closes the template stream once its text has been read into a String,
        // even if building the parameters then fails.
        try (final InputStream emailTemplate = getEmailTemplate(builderParams.getLocale())) {
            String emailContent = IOUtils.toString(emailTemplate, StandardCharsets.UTF_8);
            String subject = getEmailSubject(builderParams.getLocale());
            Map<String, String> templateParams = buildTemplateParams(builderParams);

            return EmailMessage.builder()
                    .recipient(builderParams.getUser().getEmail())
                    .subject(subject)
                    .content(emailContent)
                    .params(templateParams)
                    .isHtml(true)
                    .build();
        }
    }

    private InputStream getEmailTemplate(Locale locale) {
        return emailSupportService.getEmailTemplate(EVENT_CANCELLATION_TEMPLATE_PATH, locale);
    }

    private String getEmailSubject(Locale locale) {
        return messageHelper.getMessage("User_calendar_event_cancellation_email_subject", locale);
    }

    /**
     * The description and resources lines are complete HTML fragments or empty strings, so a
     * template can place them without showing an empty label.
     */
    private Map<String, String> buildTemplateParams(EventCancellationEmailBuilderParams params) throws InvalidRecurrenceRuleException {
        Map<String, String> templateParams = new HashMap<>();

        // A null, empty or whitespace-only description yields EMPTY; otherwise the description is
        // HTML-escaped before it goes inside the markup.
        String descriptionLine = StringUtils.isNotBlank(params.getEvent().getDescription())
                ? LINE_TEMPLATE.formatted(
                    messageHelper.getMessage("Opis", params.getLocale()),
                    StringEscapeUtils.escapeHtml4(params.getEvent().getDescription()))
                : EMPTY;
        String ownerName = emailBuilderHelper.getUserName(params.getEvent().getOwner());
        String dateDescription = emailBuilderHelper.getDateDescription(params.getEvent(), params.getLocale());
        String participants = emailBuilderHelper.getFormattedParticipants(params.getEvent());
        String resources = emailBuilderHelper.getFormattedResources(params.getEvent().getResourceIds(), params.getLocale());
        // The resources text from the helper is inserted as returned, and the line is dropped when
        // that text is blank.
        String resourcesLine = StringUtils.isNotBlank(resources)
                ? LINE_TEMPLATE.formatted(
                    messageHelper.getMessage("Zasoby", params.getLocale()),
                    resources)
                : EMPTY;
        // The link is the configured base prefix followed by "/Calendar.do".
        String calendarUrl = systemPropertiesHelper.prepareHttpLinkParameter() + CALENDAR_URL;

        // The title is HTML-escaped because the email is sent with isHtml(true).
        templateParams.put("@title@", StringEscapeUtils.escapeHtml4(params.getEvent().getTitle()));
        templateParams.put("@descriptionLine@", descriptionLine);
        templateParams.put("@organizer@", ownerName);
        templateParams.put("@date@", dateDescription);
        templateParams.put("@participants@", participants);
        templateParams.put("@resourcesLine@", resourcesLine);
        templateParams.put("@calendarUrl@", calendarUrl);

        return templateParams;
    }


    /**
     * Carries the cancelled event alongside the locale and recipient held by EmailBuilderParams.
     */
    @Getter
    public static class EventCancellationEmailBuilderParams extends EmailBuilderParams {

        private final UserCalendarEvent event;

        public EventCancellationEmailBuilderParams(final Locale locale, final User user, final UserCalendarEvent event) {
            super(locale, user);
            this.event = event;
        }
    }

}
