/*
 * Builds the HTML invitation email for one participant of a calendar event. As the INVITATION
 * builder, buildEmailMessage reads the locale's template, looks up the localized subject, and
 * fills a map from "@...@" placeholders to event details, plus accept and decline links that carry
 * the id of the recipient's own participant record. The template text and the map go into the
 * EmailMessage separately. The recipient passed in the params has to appear among the event's
 * participants, or building fails.
 */
package com.valdador.pwfl.calendar.event.notification.builder;

import static org.apache.commons.lang3.StringUtils.EMPTY;

import com.valdador.pwfl.administration.email.EmailMessage;
import com.valdador.pwfl.administration.system.SystemPropertiesHelper;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.security.service.EmailSupportService;
import com.valdador.pwfl.calendar.event.UserCalendarEvent;
import com.valdador.pwfl.calendar.user.UserCalendarEventParticipant;
import com.valdador.pwfl.i18n.MessageHelperBean;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import lombok.Getter;
import lombok.RequiredArgsConstructor;
import lombok.SneakyThrows;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;
import org.dmfs.rfc5545.recur.InvalidRecurrenceRuleException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Slf4j
@RequiredArgsConstructor(onConstructor_ = @Autowired)
@Component
public class EventInvitationEmailBuilder implements EventNotificationEmailBuilder {

    /**
     * %d receives the participant record id, so id 42 gives "/calendar/invitation/42/accept.do".
     */
    private static final String ACCEPT_INVITATION_URL = "/calendar/invitation/%d/accept.do";
    private static final String DECLINE_INVITATION_URL = "/calendar/invitation/%d/decline.do";
    private static final String EVENT_INVITATION_TEMPLATE_PATH = "/templates/calendarEventInvitation";
    /**
     * With the "Opis" label text "L" and description "x", this yields "L: <strong>x</strong>".
     */
    private static final String LINE_TEMPLATE = "%s: <strong>%s</strong>";

    private final EmailBuilderHelper emailBuilderHelper;
    private final SystemPropertiesHelper systemPropertiesHelper;
    private final EmailSupportService emailSupportService;
    private final MessageHelperBean messageHelper;

    @Override
    public EventNotificationEmailType emailType() {
        return EventNotificationEmailType.INVITATION;
    }

    /**
     * SneakyThrows lets IOException and InvalidRecurrenceRuleException escape without a throws
     * clause.
     */
    @SneakyThrows
    @Override
    public EmailMessage buildEmailMessage(EmailBuilderParams params) {
        // Only EventInvitationEmailBuilderParams is accepted; another subtype throws
        // ClassCastException.
        EventInvitationEmailBuilderParams builderParams = (EventInvitationEmailBuilderParams) params;

        // The stream is closed by try-with-resources after its UTF-8 text has been read.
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
        return emailSupportService.getEmailTemplate(EVENT_INVITATION_TEMPLATE_PATH, locale);
    }

    private String getEmailSubject(Locale locale) {
        return messageHelper.getMessage("User_calendar_event_invitation_email_subject", locale);
    }

    /**
     * The optional lines become either full "label: <strong>value</strong>" fragments or empty
     * strings, so a template shows no empty label.
     */
    private Map<String, String> buildTemplateParams(EventInvitationEmailBuilderParams params) throws InvalidRecurrenceRuleException {
        Map<String, String> templateParams = new HashMap<>();

        // Blank or null descriptions give EMPTY; non-blank ones are HTML-escaped before being
        // wrapped.
        String descriptionLine = StringUtils.isNotBlank(params.getEvent().getDescription())
                ? LINE_TEMPLATE.formatted(
                    messageHelper.getMessage("Opis", params.getLocale()),
                    StringEscapeUtils.escapeHtml4(params.getEvent().getDescription()))
                : EMPTY;
        String ownerName = emailBuilderHelper.getUserName(params.getEvent().getOwner());
        String dateDescription = emailBuilderHelper.getDateDescription(params.getEvent(), params.getLocale());
        String participants = emailBuilderHelper.getFormattedParticipants(params.getEvent());
        String resources = emailBuilderHelper.getFormattedResources(params.getEvent().getResourceIds(), params.getLocale());
        // The resources line is left out when the helper's formatted text is blank.
        String resourcesLine = StringUtils.isNotBlank(resources)
                ? LINE_TEMPLATE.formatted(
                    messageHelper.getMessage("Zasoby", params.getLocale()),
                    resources)
                : EMPTY;
        // Finds the participant entry whose user equals the recipient and takes its id. If the
        // recipient is not a participant, findFirst is empty and get() throws
        // NoSuchElementException; with several matching entries the first in stream order wins.
        long invitationId = params.getEvent().getParticipants().stream()
                .filter(invitation -> invitation.getUser().equals(params.getUser()))
                .map(UserCalendarEventParticipant::getId)
                .findFirst().get();

        // Both links prepend the configured base prefix to the path built from the participant id.
        String acceptUrl = systemPropertiesHelper.prepareHttpLinkParameter()
                + ACCEPT_INVITATION_URL.formatted(invitationId);
        String declineUrl = systemPropertiesHelper.prepareHttpLinkParameter()
                + DECLINE_INVITATION_URL.formatted(invitationId);

        templateParams.put("@title@", StringEscapeUtils.escapeHtml4(params.getEvent().getTitle()));
        templateParams.put("@descriptionLine@", descriptionLine);
        templateParams.put("@organizer@", ownerName);
        templateParams.put("@date@", dateDescription);
        templateParams.put("@participants@", participants);
        templateParams.put("@resourcesLine@", resourcesLine);
        templateParams.put("@acceptUrl@", acceptUrl);
        // The decline link is published under the "@rejectUrl@" placeholder, so the template must
        // use that token.
        templateParams.put("@rejectUrl@", declineUrl);

        return templateParams;
    }


    /**
     * Carries the event being offered; the recipient in the base class is used both for the
     * address and for picking the participant record.
     */
    @Getter
    public static class EventInvitationEmailBuilderParams extends EmailBuilderParams {

        private final UserCalendarEvent event;

        public EventInvitationEmailBuilderParams(final Locale locale, final User user, final UserCalendarEvent event) {
            super(locale, user);
            this.event = event;
        }
    }

}
