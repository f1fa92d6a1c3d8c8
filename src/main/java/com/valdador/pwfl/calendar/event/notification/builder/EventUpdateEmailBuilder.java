/*
 * Builds the HTML email telling a user that a calendar event changed, showing old and new values
 * side by side. As the UPDATE builder, buildEmailMessage reads the locale's template and subject,
 * then compares the original and updated events field by field: title, description, date
 * description, participants and resources. Each changed field is rendered as a struck-out old
 * value followed by a highlighted new value; unchanged fields show the original value. Comparisons
 * go through calculateDifference, which ignores leading and trailing whitespace. The template text
 * and the placeholder map go into the EmailMessage separately.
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
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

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
public class EventUpdateEmailBuilder implements EventNotificationEmailBuilder {

    private static final String CALENDAR_URL = "/Calendar.do";
    private static final String EVENT_UPDATE_TEMPLATE_PATH = "/templates/calendarEventUpdate";
    /**
     * Old value struck through, new value in a green highlighted span; the inline style is set as
     * well as the class.
     */
    private static final String DIFFERENCE_VALUE_TEMPLATE = "<s>%s</s> <span class=\"highlight\" style=\"background-color: #75dfaa;\">%s</span>";
    private static final String STANDARD_LINE_TEMPLATE = "%s: <strong>%s</strong>";
    /**
     * Takes three arguments: label, old value and new value. With label "L", old "a" and new "b"
     * it yields "L: <strong><s>a</s> <span ...>b</span></strong>".
     */
    private static final String DIFFERENCE_LINE_TEMPLATE = "%s: <strong>" + DIFFERENCE_VALUE_TEMPLATE + "</strong>";

    private final EmailBuilderHelper emailBuilderHelper;
    private final SystemPropertiesHelper systemPropertiesHelper;
    private final EmailSupportService emailSupportService;
    private final MessageHelperBean messageHelper;

    @Override
    public EventNotificationEmailType emailType() {
        return EventNotificationEmailType.UPDATE;
    }

    /**
     * SneakyThrows lets IOException from the template and InvalidRecurrenceRuleException from the
     * date descriptions escape undeclared.
     */
    @SneakyThrows
    @Override
    public EmailMessage buildEmailMessage(EmailBuilderParams params) {
        // Only EventUpdateEmailBuilderParams is accepted; any other subtype throws
        // ClassCastException.
        EventUpdateEmailBuilderParams builderParams = (EventUpdateEmailBuilderParams) params;

        // The template stream is closed by try-with-resources after its text is read.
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
        return emailSupportService.getEmailTemplate(EVENT_UPDATE_TEMPLATE_PATH, locale);
    }

    private String getEmailSubject(Locale locale) {
        return messageHelper.getMessage("User_calendar_event_update_email_subject", locale);
    }

    private Map<String, String> buildTemplateParams(EventUpdateEmailBuilderParams params) throws InvalidRecurrenceRuleException {
        Map<String, String> templateParams = new HashMap<>();

        String ownerName = emailBuilderHelper.getUserName(params.getOriginalEvent().getOwner());

        String titleDifference = getTitleDifference(params.getOriginalEvent(), params.getUpdatedEvent());
        String descriptionLine = getDescriptionLine(params.getOriginalEvent().getDescription(),
                params.getUpdatedEvent().getDescription(), params.getLocale());
        String dateDifference = getDateDifference(params.getOriginalEvent(), params.getUpdatedEvent(), params.getLocale());
        String participantsDifference = getParticipantsDifference(params.getOriginalEvent(), params.getUpdatedEvent());
        String resourcesLine = getResourcesLine(params.getOriginalEvent().getResourceIds(),
                params.getUpdatedEvent().getResourceIds(), params.getLocale());

        String calendarUrl = systemPropertiesHelper.prepareHttpLinkParameter() + CALENDAR_URL;

        templateParams.put("@originalTitle@", StringEscapeUtils.escapeHtml4(params.getOriginalEvent().getTitle()));
        templateParams.put("@organizer@", ownerName);
        templateParams.put("@titleDifference@", titleDifference);
        templateParams.put("@descriptionLine@", descriptionLine);
        templateParams.put("@dateDifference@", dateDifference);
        templateParams.put("@participantsDifference@", participantsDifference);
        templateParams.put("@resourcesLine@", resourcesLine);
        templateParams.put("@calendarUrl@", calendarUrl);

        return templateParams;
    }

    /**
     * Both titles are escaped before comparing, so the difference markup already holds escaped
     * text. "Standup" against "Standup " trims to equal and returns the original; "A" against "B"
     * returns the struck and highlighted pair.
     */
    private String getTitleDifference(UserCalendarEvent originalEvent, UserCalendarEvent updatedEvent) {
        String originalTitle = StringEscapeUtils.escapeHtml4(originalEvent.getTitle());
        String updatedTitle = StringEscapeUtils.escapeHtml4(updatedEvent.getTitle());
        Optional<Difference> titleDifference = calculateDifference(originalTitle, updatedTitle);
        return titleDifference.map(Difference::toHtml).orElse(originalTitle);
    }

    /**
     * Produces an empty string, a plain line, or a before/after line. Whitespace-only counts as
     * blank, and surrounding whitespace does not count as a change.
     */
    private String getDescriptionLine(String originalDescription, String updatedDescription, Locale locale) {
        if (StringUtils.isBlank(originalDescription) && StringUtils.isBlank(updatedDescription)) {
            return EMPTY;
        }

        // StringUtils.trim and equals are null-safe, so null and a trimmed-equal text compare like
        // ordinary strings here; the untrimmed original is what gets shown.
        if (StringUtils.equals(StringUtils.trim(originalDescription), StringUtils.trim(updatedDescription))) {
            return STANDARD_LINE_TEMPLATE.formatted(
                    messageHelper.getMessage("Opis", locale),
                    StringEscapeUtils.escapeHtml4(originalDescription));
        } else {
            // A missing side shows as an empty string. Original "x" with updated null gives
            // "<s>x</s>" followed by an empty highlighted span.
            return DIFFERENCE_LINE_TEMPLATE.formatted(
                    messageHelper.getMessage("Opis", locale),
                    StringEscapeUtils.escapeHtml4(StringUtils.defaultString(originalDescription)),
                    StringEscapeUtils.escapeHtml4(StringUtils.defaultString(updatedDescription)));
        }
    }

    /**
     * Compares the helper's human-readable date descriptions rather than raw date fields, so only
     * a change that alters the description is highlighted.
     */
    private String getDateDifference(UserCalendarEvent originalEvent, UserCalendarEvent updatedEvent, Locale locale) throws InvalidRecurrenceRuleException {
        String originalDateDescription = emailBuilderHelper.getDateDescription(originalEvent, locale);
        String updatedDateDescription = emailBuilderHelper.getDateDescription(updatedEvent, locale);

        Optional<Difference> dateDescriptionDifference = calculateDifference(originalDateDescription, updatedDateDescription);
        return dateDescriptionDifference.map(Difference::toHtml).orElse(originalDateDescription);
    }

    private String getParticipantsDifference(UserCalendarEvent originalEvent, UserCalendarEvent updatedEvent) {
        String originalParticipants = emailBuilderHelper.getFormattedParticipants(originalEvent);
        String updatedParticipants = emailBuilderHelper.getFormattedParticipants(updatedEvent);

        // The participant collections are compared with equals first, and the formatted strings
        // are diffed only when the collections differ. Even then, formatted text that is equal
        // after trimming shows no change.
        Optional<Difference> participantsDifference = originalEvent.getParticipants().equals(updatedEvent.getParticipants())
                ? Optional.empty()
                : calculateDifference(originalParticipants, updatedParticipants);

        return participantsDifference.map(Difference::toHtml).orElse(originalParticipants);
    }

    /**
     * Differences are found on the formatted resource text, but the returned line uses the
     * untrimmed formatted strings rather than the Difference values.
     */
    private String getResourcesLine(List<Long> originalResourceIds, List<Long> updatedResourceIds, Locale locale) {
        String originalResources = emailBuilderHelper.getFormattedResources(originalResourceIds, locale);
        String updatedResources = emailBuilderHelper.getFormattedResources(updatedResourceIds, locale);

        Optional<Difference> resourcesDifference = calculateDifference(originalResources, updatedResources);
        if (resourcesDifference.isEmpty()) {
            // With no visible change the line is omitted only when the original event had no
            // resource ids; otherwise the original resources are shown plainly.
            return originalResourceIds.isEmpty()
                    ? EMPTY
                    : STANDARD_LINE_TEMPLATE.formatted(
                        messageHelper.getMessage("Zasoby", locale),
                        originalResources);
        } else {
            return DIFFERENCE_LINE_TEMPLATE.formatted(
                    messageHelper.getMessage("Zasoby", locale),
                    originalResources,
                    updatedResources);
        }
    }

    /**
     * Trims any non-null value and compares null-safely; an empty Optional means no visible
     * change. The Difference that is produced holds the trimmed values.
     */
    private Optional<Difference> calculateDifference(String oldValue, String newValue) {
        if (oldValue != null) {
            oldValue = oldValue.trim();
        }
        if (newValue != null) {
            newValue = newValue.trim();
        }

        if (StringUtils.equals(oldValue, newValue)) {
            return Optional.empty();
        }

        return Optional.of(new Difference(oldValue, newValue));
    }


    /**
     * Pairs the two compared values; toHtml inserts them into DIFFERENCE_VALUE_TEMPLATE without
     * escaping, so callers pass text that is already safe to place in HTML.
     */
    private record Difference(String oldValue, String newValue) {
        String toHtml() {
            return DIFFERENCE_VALUE_TEMPLATE.formatted(oldValue, newValue);
        }
    }


    /**
     * Holds both versions of the event: the original supplies the organizer and title, and each
     * compared field is read from both.
     */
    @Getter
    public static class EventUpdateEmailBuilderParams extends EmailBuilderParams {

        private final UserCalendarEvent originalEvent;
        private final UserCalendarEvent updatedEvent;

        public EventUpdateEmailBuilderParams(final Locale locale, final User user, final UserCalendarEvent originalEvent,
                                             final UserCalendarEvent updatedEvent) {
            super(locale, user);
            this.originalEvent = originalEvent;
            this.updatedEvent = updatedEvent;
        }
    }

}
