/*
 * Builds the readable parts of event e-mails: display names, participant and resource lists, and a
 * date description. getDateDescription sends non-recurring events to a plain range, which is dates
 * only for all-day events and date-times at the server zone offset otherwise. Recurring events get
 * a localized sentence assembled from message keys and from the recurrence details parsed by
 * EventRruleHelper. Event times are stored as UTC LocalDateTime and shifted by the server's
 * default zone offset, taken at the event start. The component holds no state besides its injected
 * services.
 */
package com.valdador.pwfl.calendar.event.notification.builder;

import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.calendar.event.EventRruleHelper;
import com.valdador.pwfl.calendar.event.RepeatEveryType;
import com.valdador.pwfl.calendar.event.RepeatUntilType;
import com.valdador.pwfl.calendar.event.RruleDetailsDto;
import com.valdador.pwfl.calendar.event.UserCalendarEvent;
import com.valdador.pwfl.calendar.resource.CalendarResourceService;
import com.valdador.pwfl.calendar.resource.CalendarResourceTranslationService;
import com.valdador.pwfl.calendar.user.UserCalendarEventParticipant;
import com.valdador.pwfl.i18n.MessageHelperBean;
import com.valdador.pwfl.translation.configElements.TranslatedFieldType;

import java.time.DayOfWeek;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.TextStyle;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;

import org.apache.commons.lang3.StringUtils;
import org.dmfs.rfc5545.recur.InvalidRecurrenceRuleException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
@RequiredArgsConstructor(onConstructor = @__(@Autowired))
public class EmailBuilderHelper {

    private static final String DATE_DESCRIPTION_TEMPLATE = "%s - %s";
    /**
     * The third slot holds the zone offset label, for example "09:00 - 10:30 (+02:00)".
     */
    private static final String DATE_TIME_DESCRIPTION_TEMPLATE = "%s - %s (%s)";

    private final CalendarResourceService calendarResourceService;
    private final CalendarResourceTranslationService calendarResourceTranslationService;
    private final EventRruleHelper eventRruleHelper;
    private final MessageHelperBean messageHelper;

    /**
     * The full name is used unless it is null, empty or only whitespace; otherwise the login name
     * is used.
     */
    public String getUserName(User user) {
        return StringUtils.isNotBlank(user.getFullName())
                ? user.getFullName()
                : user.getUserName();
    }

    /**
     * Names are joined with ", " in the iteration order of the event's participant collection.
     */
    public String getFormattedParticipants(UserCalendarEvent event) {
        return event.getParticipants().stream()
                .map(UserCalendarEventParticipant::getUser)
                .map(this::getUserName)
                .collect(Collectors.joining(", "));
    }

    /**
     * Each id is loaded through the resource service, and the resource's translated NAME in the
     * given locale is used. This is one lookup per id, and the list order is kept.
     */
    public String getFormattedResources(List<Long> resourceIds, Locale locale) {
        return resourceIds.stream()
                .map(calendarResourceService::getCalendarResource)
                .map(resource -> calendarResourceTranslationService.getCalendarResourceTranslation(resource.getId(), TranslatedFieldType.NAME, locale))
                .collect(Collectors.joining(", "));
    }

    /**
     * A null recurrence definition selects the plain range; any non-null one is parsed, and an
     * invalid rule surfaces as InvalidRecurrenceRuleException.
     */
    public String getDateDescription(UserCalendarEvent event, Locale locale) throws InvalidRecurrenceRuleException {
        return event.getRecurrenceDefinition() == null
                ? getStandardDateDescription(event)
                : getRecurrenceDateDescription(event, locale);
    }

    private String getStandardDateDescription(UserCalendarEvent event) {
        return event.isAllDay()
                ? getAllDayDateDescription(event)
                : getNotAllDayDateDescription(event);
    }

    /**
     * All-day dates are printed from the stored UTC values with no zone shift.
     */
    private String getAllDayDateDescription(UserCalendarEvent event) {
        String startDate = formatAllDayDate(event.getStartDateTimeUTC());
        String endDate = formatAllDayDate(event.getEndDateTimeUTC());
        return DATE_DESCRIPTION_TEMPLATE.formatted(startDate, endDate);
    }

    private String getNotAllDayDateDescription(UserCalendarEvent event) {
        // The offset is the server zone's offset at the event's start.
        ZoneOffset zoneOffset = ZoneId.systemDefault().getRules().getOffset(event.getStartDateTimeUTC().toInstant(ZoneOffset.UTC));
        // A start stored as 07:00 UTC with a +02:00 offset prints as 09:00. The label uses
        // ZoneOffset.toString, which gives "Z" for a zero offset.
        String startDate = formatNonAllDayDate(event.getStartDateTimeUTC(), zoneOffset);
        String endDate = formatNonAllDayDate(event.getEndDateTimeUTC(), zoneOffset);
        return DATE_TIME_DESCRIPTION_TEMPLATE.formatted(startDate, endDate, zoneOffset.toString());
    }

    /**
     * The sentence is built in this order: the repeat interval, the weekdays for weekly rules, the
     * time range unless all-day, the start date, then the end date unless the rule repeats
     * forever. Each part is followed by a space.
     */
    private String getRecurrenceDateDescription(UserCalendarEvent event, Locale locale) throws InvalidRecurrenceRuleException {
        StringBuilder recurrenceDateDescription = new StringBuilder();
        RruleDetailsDto recurrenceDetails = eventRruleHelper.getDtoFromRecurrenceDefinition(event.getRecurrenceDefinition());
        String[] repeatEveryArgs = getRepeatEveryArgs(recurrenceDetails, locale);

        // The arguments are the interval number and its lowercased unit noun, for example "3" and
        // the weekly plural form.
        recurrenceDateDescription.append(messageHelper.getMessage("Wystepuje_co", locale, repeatEveryArgs[0], repeatEveryArgs[1].toLowerCase(locale)));
        recurrenceDateDescription.append(" ");

        if (recurrenceDetails.repeatEveryType().equals(RepeatEveryType.WEEK)) {
            // Weekday strings are uppercased and parsed with DayOfWeek.valueOf, so they must be
            // full English day names such as "monday". An abbreviation like "MO" throws
            // IllegalArgumentException. Names are then shown in the mail's locale.
            String daysOfWeek = recurrenceDetails.weekdays().stream()
                    .map(String::toUpperCase)
                    .map(DayOfWeek::valueOf)
                    .map(dayOfWeek -> dayOfWeek.getDisplayName(TextStyle.FULL, locale))
                    .collect(Collectors.joining(", "));

            recurrenceDateDescription.append(messageHelper.getMessage("W_dniu", locale, daysOfWeek));
            recurrenceDateDescription.append(" ");
        }


        // This offset is the server zone's offset at the event's start; it is used for the times and the label.
        ZoneOffset zoneOffset = ZoneId.systemDefault().getRules().getOffset(event.getStartDateTimeUTC().toInstant(ZoneOffset.UTC));
        if (!event.isAllDay()) {
            String startTime = formatEventTime(event.getStartDateTimeUTC(), zoneOffset);
            String endTime = formatEventTime(event.getEndDateTimeUTC(), zoneOffset);
            recurrenceDateDescription.append(DATE_TIME_DESCRIPTION_TEMPLATE.formatted(startTime, endTime, zoneOffset.toString()));
            recurrenceDateDescription.append(" ");
        }

        // The start date is printed unshifted, as for all-day events.
        String startDate = formatAllDayDate(event.getStartDateTimeUTC());
        recurrenceDateDescription.append(messageHelper.getMessage("Od", locale).toLowerCase(locale));
        recurrenceDateDescription.append(" ");
        recurrenceDateDescription.append(startDate);
        recurrenceDateDescription.append(" ");

        // For any rule that has an end, the shown end date is the event's own end date, not a
        // value taken from the recurrence rule.
        if (!recurrenceDetails.repeatUntilType().equals(RepeatUntilType.NEVER)) {
            String endDate = formatAllDayDate(event.getEndDateTimeUTC());
            recurrenceDateDescription.append(messageHelper.getMessage("Do", locale).toLowerCase(locale));
            recurrenceDateDescription.append(" ");
            recurrenceDateDescription.append(endDate);
        }

        return recurrenceDateDescription.toString();
    }

    /**
     * Selects the unit noun by count. DAY has two forms (1, more than 1); WEEK, MONTH and YEAR
     * have three (below 2, 2 to 4, 5 and above). For example 3 weeks picks "tygodnie" and 7 weeks
     * picks "tygodni". Returns the number as text together with the noun.
     */
    private String[] getRepeatEveryArgs(RruleDetailsDto recurrenceDetails, Locale locale) {
        Integer repeatEveryNumber = recurrenceDetails.repeatEveryNumber();

        String repeatEveryValue = switch (recurrenceDetails.repeatEveryType()) {
            case DAY -> repeatEveryNumber > 1
                    ? messageHelper.getMessage("dni", locale)
                    : messageHelper.getMessage("dzien", locale);
            case WEEK -> repeatEveryNumber < 2
                    ? messageHelper.getMessage("tydzien", locale)
                    : repeatEveryNumber < 5
                    ? messageHelper.getMessage("tygodnie", locale)
                    : messageHelper.getMessage("tygodni", locale);
            case MONTH -> repeatEveryNumber < 2
                    ? messageHelper.getMessage("miesiac", locale)
                    : repeatEveryNumber < 5
                    ? messageHelper.getMessage("miesiace", locale)
                    : messageHelper.getMessage("miesiecy", locale);
            case YEAR -> repeatEveryNumber < 2
                    ? messageHelper.getMessage("rok", locale)
                    : repeatEveryNumber < 5
                    ? messageHelper.getMessage("lata", locale)
                    : messageHelper.getMessage("lat", locale);
        };

        return new String[]{repeatEveryNumber.toString(), repeatEveryValue};
    }

    /**
     * Keeps only the date part and applies no zone conversion.
     */
    private String formatAllDayDate(LocalDateTime date) {
        return date.format(DateTimeFormatter.ofPattern("yyyy-MM-dd"));
    }

    /**
     * Reads the value as UTC, moves it to the given offset and prints date plus hours and minutes.
     */
    private String formatNonAllDayDate(LocalDateTime date, ZoneOffset zoneOffset) {
        return date
                .atZone(ZoneOffset.UTC)
                .withZoneSameInstant(zoneOffset)
                .format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm"));
    }

    // The given date-time is in UTC; its time is shown at the given offset
    private String formatEventTime(LocalDateTime dateUTC, ZoneOffset zoneOffset) {
        return dateUTC
                .atOffset(ZoneOffset.UTC)
                .withOffsetSameInstant(zoneOffset)
                .format(DateTimeFormatter.ofPattern("HH:mm"));
    }
}
