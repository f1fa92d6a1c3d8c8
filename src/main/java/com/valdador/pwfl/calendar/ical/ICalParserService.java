/*
 * Turns a parsed ical4j Calendar into ICalEvent values, one for each VEvent component that can be
 * read. getEvents walks the components and hands each VEvent to getEventFromVEvent, which fills in
 * the name, description, start and end as UTC wall-clock times, the all-day flag, a time zone id
 * and the raw recurrence rule. The end comes from DTEND when present, else from DURATION added to
 * the start, else it equals the start. The caller supplies the TimeZoneRegistry used to resolve
 * zone ids, and no state is kept between calls.
 */
package com.valdador.pwfl.calendar.ical;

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
import net.fortuna.ical4j.model.Calendar;
import net.fortuna.ical4j.model.Content;
import net.fortuna.ical4j.model.TimeZoneRegistry;
import net.fortuna.ical4j.model.component.CalendarComponent;
import net.fortuna.ical4j.model.component.VEvent;
import net.fortuna.ical4j.model.property.DateProperty;
import net.fortuna.ical4j.model.property.Description;
import net.fortuna.ical4j.model.property.Summary;

import org.dmfs.rfc5545.Duration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@RequiredArgsConstructor(onConstructor = @__(@Autowired))
@Service
public class ICalParserService {

    private static final Logger log = LoggerFactory.getLogger(ICalParserService.class);

    private final MessageHelperBean messageHelper;

    /**
     * Results keep the calendar's component order, and components other than VEvent are skipped.
     * Any exception from a single event is logged and that event is left out, including the
     * missing-start RuntimeException and ICalUnsupportedDateFormat. So an empty or wholly
     * unreadable calendar yields an empty list, not an error.
     */
    public List<ICalEvent> getEvents(Calendar calendar, TimeZoneRegistry timeZoneRegistry) {
        List<ICalEvent> events = new ArrayList<>();

        for (CalendarComponent component : calendar.getComponents()) {
            if (component instanceof VEvent vEvent) {
                try {
                    ICalEvent event = getEventFromVEvent(vEvent, timeZoneRegistry);
                    events.add(event);
                } catch (Exception e) {
                    // The "Unknown" fallback only labels the log entry. No event is created for
                    // this component.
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
        // A missing SUMMARY gives a localized default name from the message helper. A missing
        // DESCRIPTION stays null.
        String name = Optional.ofNullable(vEvent.getSummary())
                .map(Summary::getValue)
                .orElse(messageHelper.getMessage("Wydarzenie"));
        String description = Optional.ofNullable(vEvent.getDescription())
                .map(Description::getValue)
                .orElse(null);
        // Without DTSTART there is nothing to place the event at, so this throws and getEvents
        // skips the event.
        Temporal startDateTemporal = Optional.ofNullable(vEvent.getDateTimeStart())
                .map(DateProperty::getDate)
                .orElseThrow(RuntimeException::new);
        LocalDateTime startDateUtc = convertToDateTimeUtc(startDateTemporal);
        // All-day is decided by the start alone. A date-only DTSTART parses to LocalDate, which
        // convertToDateTimeUtc turns into its midnight.
        boolean allDay = startDateTemporal instanceof LocalDate;
        TimeZone timeZone = getTimeZone(startDateTemporal, timeZoneRegistry);
        // DURATION is parsed whenever it is present, but it is only used when there is no end
        // date.
        Duration duration = Optional.ofNullable(vEvent.getDuration())
                .map(vEventDuration -> Duration.parse(vEventDuration.getValue()))
                .orElse(null);
        // DTEND goes through the same UTC conversion as the start and then through fixEndDate. For
        // example, an all-day event whose DTEND is the day after its start ends at midnight of the
        // start day, so its start and end coincide.
        LocalDateTime endDateUtc = vEvent.getEndDate().map(DateProperty::getDate)
                .map(this::convertToDateTimeUtc)
                .map(dateTime -> fixEndDate(dateTime, allDay))
                .orElseGet(() -> calculateEndDateTime(duration, startDateUtc, allDay, timeZone));
        String recurrencePattern = vEvent.getProperty("RRule").map(Content::getValue).orElse(null);

        return ICalEvent.builder()
                .name(name)
                .description(description)
                .startDateTimeUTC(startDateUtc)
                .endDateTimeUTC(endDateUtc)
                .allDay(allDay)
                .timeZone(timeZone != null ? timeZone.getID() : null)
                .recurrencePattern(recurrencePattern)
                .build();
    }

    /**
     * Zoned and offset values are shifted to the same instant in UTC, so 10:00 at +02:00 becomes
     * 08:00, and an Instant is read at UTC. Floating times and dates carry no zone and are
     * returned unshifted, with a date becoming its midnight.
     */
    private LocalDateTime convertToDateTimeUtc(Temporal temporal) {
        if (temporal instanceof ZonedDateTime zonedDateTime) {
            return zonedDateTime
                    .withZoneSameInstant(ZoneOffset.UTC)
                    .toLocalDateTime();
        }

        if (temporal instanceof OffsetDateTime offsetDateTime) {
            return offsetDateTime
                    .atZoneSameInstant(ZoneOffset.UTC)
                    .toLocalDateTime();
        }

        if (temporal instanceof LocalDateTime localDateTime) {
            return localDateTime;
        }

        if (temporal instanceof LocalDate localDate) {
            return localDate.atStartOfDay();
        }

        if (temporal instanceof Instant instant) {
            return instant
                    .atOffset(ZoneOffset.UTC)
                    .toLocalDateTime();
        }

        throw new ICalUnsupportedDateFormat(messageHelper.getMessage("Nieprawidlowy_format_daty"));
    }

    /**
     * The zone reported with the event is the registry's zone for zoned values and null for
     * floating times. Dates, offsets and instants all get UTC.
     */
    private TimeZone getTimeZone(Temporal temporal, TimeZoneRegistry timeZoneRegistry) {
        if (temporal instanceof ZonedDateTime zonedDateTime) {
            String zoneIdAlias = zonedDateTime.getZone().getId();
            // When getTzId returns null for the id, the zone id taken from the value is used
            // unchanged.
            String zoneId = Optional.ofNullable(timeZoneRegistry.getTzId(zoneIdAlias)).orElse(zoneIdAlias);
            return timeZoneRegistry.getTimeZone(zoneId);
        }

        if (temporal instanceof LocalDateTime) {
            return null;
        }

        return TimeZone.getTimeZone(ZoneOffset.UTC);
    }

    private LocalDateTime fixEndDate(LocalDateTime dateTime, boolean allDay) {
        if (!allDay) {
            return dateTime;
        }

        // all-day events end on the day before the given end date
        return dateTime.minusDays(1);
    }

    /**
     * Reached only when there is no DTEND. The UTC start is turned into epoch milliseconds, the
     * duration is added relative to the event's zone, and the sum is read back as UTC. For
     * example, PT1H from 08:00 gives 09:00. The zone is null for floating starts.
     */
    private LocalDateTime calculateEndDateTime(Duration duration, LocalDateTime startDateUtc, boolean allDay, TimeZone timeZone) {
        if (duration != null) {
            long endDateTimeTimestamp = duration.addTo(timeZone, startDateUtc.toInstant(ZoneOffset.UTC).toEpochMilli());
            return Instant.ofEpochMilli(endDateTimeTimestamp).atOffset(ZoneOffset.UTC).toLocalDateTime();
        }
        // With neither DTEND nor DURATION, the event has zero length.
        return startDateUtc;
    }

}
