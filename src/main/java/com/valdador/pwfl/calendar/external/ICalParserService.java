/*
 * Turns an ical4j Calendar into a list of ICalEvent objects, one for each VEvent that converts. A
 * failing event is logged and skipped, so it does not stop the rest. Start and end become UTC
 * local times. The end comes from DTEND, else from DURATION added in the event's zone, else from
 * the start itself. Date-only starts mark all-day events, whose exclusive end is moved back to
 * their last day.
 */
package com.valdador.pwfl.calendar.external;

import com.valdador.pwfl.calendar.exception.ICalUnsupportedDateFormat;
import com.valdador.pwfl.i18n.MessageHelperBean;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.temporal.Temporal;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.TimeZone;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import net.fortuna.ical4j.model.Calendar;
import net.fortuna.ical4j.model.Content;
import net.fortuna.ical4j.model.TimeZoneRegistry;
import net.fortuna.ical4j.model.component.CalendarComponent;
import net.fortuna.ical4j.model.component.VEvent;
import net.fortuna.ical4j.model.property.DateProperty;
import net.fortuna.ical4j.model.property.Description;
import net.fortuna.ical4j.model.property.Summary;

import org.dmfs.rfc5545.Duration;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@RequiredArgsConstructor(onConstructor_ = @Autowired)
@Service
@Slf4j
class ICalParserService {

    /**
     * Supplies the localized default event name and the date-format error message.
     */
    private final MessageHelperBean messageHelper;

    public List<ICalEvent> getEvents(Calendar calendar, TimeZoneRegistry timeZoneRegistry) {
        List<ICalEvent> events = new ArrayList<>();
        for (CalendarComponent component : calendar.getComponents()) {
            // Components that are not events, such as time zone definitions, are skipped.
            if (component instanceof VEvent vEvent) {
                try {
                    ICalEvent event = getEventFromVEvent(vEvent, timeZoneRegistry);
                    events.add(event);
                } catch (Exception e) {
                    String eventSummary = Optional.ofNullable(vEvent.getSummary())
                            .map(Summary::getValue)
                            .orElse("Unknown");
                    log.info("Could not parse an event [%s] from ical calendar".formatted(eventSummary), e);
                }
            }
        }

        return events;
    }

    private ICalEvent getEventFromVEvent(VEvent vEvent, TimeZoneRegistry timeZoneRegistry) {

        // common properties
        String name = Optional.ofNullable(vEvent.getSummary())
                .map(Summary::getValue)
                .orElse(messageHelper.getMessage("Wydarzenie"));
        // The description stays null when the event has none.
        String description = Optional.ofNullable(vEvent.getDescription())
                .map(Description::getValue)
                .orElse(null);

        // start time
        Temporal startDateTemporal = Optional.ofNullable(vEvent.getDateTimeStart())
                .map(DateProperty::getDate)
                .orElseThrow(RuntimeException::new);

        // The all-day flag and the zone are read from the raw start value, because a date-only
        // start arrives as LocalDate.
        LocalDateTime startDateUtc = convertToDateTimeUtc(startDateTemporal);
        boolean allDay = startDateTemporal instanceof LocalDate;
        // This zone drives the DURATION arithmetic and supplies the stored zone id.
        TimeZone timeZone = getTimeZone(startDateTemporal, timeZoneRegistry);

        // end time
        Duration duration = Optional.ofNullable(vEvent.getDuration())
                .map(vEventDuration -> Duration.parse(vEventDuration.getValue())).orElse(null);
        // DTEND takes precedence over DURATION; the duration is only used in the fallback. A DTEND
        // of an all-day event is shifted back one day.
        LocalDateTime endDateUtc = vEvent.getEndDate()
                .map(DateProperty::getDate)
                .map(this::convertToDateTimeUtc)
                .map(dateTime -> fixEndDate(dateTime, allDay)).orElseGet(
                        () -> calculateEndDateTime(duration, startDateUtc, allDay, timeZone));

        // properties related with RRULE
        String recurrencePattern = vEvent.getProperty("RRule").map(Content::getValue).orElse(null);

        // The zone id stays null when the start is floating.
        return ICalEvent.builder()
                .name(name).description(description)
                .startDateTimeUTC(startDateUtc).endDateTimeUTC(endDateUtc)
                .allDay(allDay).timeZone(timeZone != null ? timeZone.getID() : null)
                .recurrencePattern(recurrencePattern)
                .build();
    }

    /**
     * Zoned and offset values are shifted to the same instant in UTC, so 10:00 at +02:00 becomes
     * 08:00. Floating times are kept as they are, dates become midnight, and instants are read at
     * UTC.
     */
    private LocalDateTime convertToDateTimeUtc(Temporal temporal) {
        if (temporal instanceof ZonedDateTime zonedDateTime) {
            return zonedDateTime.withZoneSameInstant(ZoneOffset.UTC).toLocalDateTime();
        } else if (temporal instanceof OffsetDateTime offsetDateTime) {
            return offsetDateTime.atZoneSameInstant(ZoneOffset.UTC).toLocalDateTime();
        } else if (temporal instanceof LocalDateTime localDateTime) {
            return localDateTime;
        } else if (temporal instanceof LocalDate localDate) {
            return localDate.atStartOfDay();
        } else if (temporal instanceof Instant instant) {
            return instant.atOffset(ZoneOffset.UTC).toLocalDateTime();
        } else {
            throw new ICalUnsupportedDateFormat(messageHelper.getMessage("Nieprawidlowy_format_daty"));
        }
    }

    /**
     * A zoned start resolves its zone id through the registry's TZID lookup and falls back to the
     * id itself. Floating times give null. Dates, offsets and instants give UTC.
     */
    private TimeZone getTimeZone(Temporal temporal, TimeZoneRegistry timeZoneRegistry) {
        if (temporal instanceof ZonedDateTime zonedDateTime) {
            String zoneIdAlias = zonedDateTime.getZone().getId();
            String zoneId = Optional.ofNullable(timeZoneRegistry.getTzId(zoneIdAlias)).orElse(zoneIdAlias);
            return timeZoneRegistry.getTimeZone(zoneId);
        } else if(temporal instanceof LocalDateTime) {
            return null;
        } else {
            return TimeZone.getTimeZone(ZoneOffset.UTC);
        }
    }

    /**
     * The end date of an all-day event in an iCal file is the day after the event's last day.
     * The event's end date is set to its last day, so it is moved one day back.
     */
    private LocalDateTime fixEndDate(LocalDateTime dateTime, boolean allDay) {
        if (!allDay) {
            return dateTime;
        }
        return dateTime.minusDays(1);
    }

    private LocalDateTime calculateEndDateTime(Duration duration, LocalDateTime startDateUtc, boolean allDay, TimeZone timeZone) {
        if (duration != null) {
            // The duration is added to the start's epoch milliseconds in the event's zone, and the
            // result is read back as UTC.
            long endDateTimeTimestamp = duration.addTo(timeZone, startDateUtc.toInstant(ZoneOffset.UTC).toEpochMilli());
            return Instant.ofEpochMilli(endDateTimeTimestamp).atOffset(ZoneOffset.UTC).toLocalDateTime();
        }
        if (allDay) {
            // With neither DTEND nor DURATION, an all-day event adds one day and then drops it
            // again, so it ends on its start day.
            return fixEndDate(startDateUtc.plusDays(1), allDay);
        }
        // A timed event with no end and no duration ends at its start.
        return startDateUtc;
    }

}
