/*
 * Converts between the calendar domain model and its entity, and builds event entities from parsed
 * iCal events and event models from stored ones. Only scalar fields and the owner are copied. The
 * sync time, events, translations and shares stay unset on anything this mapper builds.
 */
package com.valdador.pwfl.calendar.external;

import com.valdador.pwfl.calendar.ExternalCalendar;
import com.valdador.pwfl.calendar.event.ExternalCalendarEvent;
import com.valdador.pwfl.calendar.event.ExternalCalendarEventEntity;

import org.springframework.stereotype.Component;

@Component
public class ExternalCalendarMapper {

    public ExternalCalendar toExternalCalendar(ExternalCalendarEntity externalCalendarEntity) {
        return ExternalCalendar.builder()
                .id(externalCalendarEntity.getId())
                .name(externalCalendarEntity.getName())
                .owner(externalCalendarEntity.getOwner())
                .shareLinkId(externalCalendarEntity.getShareLinkId())
                .url(externalCalendarEntity.getUrl())
                .color(externalCalendarEntity.getColor())
                .syncIntervalMinutes(externalCalendarEntity.getSyncIntervalMinutes())
                .build();
    }

    public ExternalCalendarEntity toExternalCalendarEntity(ExternalCalendar externalCalendar) {
        return ExternalCalendarEntity.builder()
                .id(externalCalendar.getId())
                .name(externalCalendar.getName().trim())
                .owner(externalCalendar.getOwner())
                .shareLinkId(externalCalendar.getShareLinkId())
                .url(externalCalendar.getUrl().trim())
                .color(externalCalendar.getColor())
                .syncIntervalMinutes(externalCalendar.getSyncIntervalMinutes())
                .build();
    }

    /**
     * No id is set, so each result is a new event that gets its id from persistence. It is
     * attached to the given calendar entity.
     */
    public ExternalCalendarEventEntity toExternalCalendarEventEntity(ICalEvent iCalEvent, ExternalCalendarEntity externalCalendar) {
        return ExternalCalendarEventEntity.builder()
                .name(iCalEvent.getName())
                .description(iCalEvent.getDescription())
                .calendar(externalCalendar)
                .startDateTimeUTC(iCalEvent.getStartDateTimeUTC())
                .endDateTimeUTC(iCalEvent.getEndDateTimeUTC())
                .allDay(iCalEvent.isAllDay())
                .timeZone(iCalEvent.getTimeZone())
                .recurrencePattern(iCalEvent.getRecurrencePattern())
                .build();
    }

    /**
     * The entity's name becomes the model's title, and the calendar reference is not carried over.
     */
    public ExternalCalendarEvent toExternalCalendarEvent(ExternalCalendarEventEntity eventEntity) {
        return ExternalCalendarEvent.builder()
                .id(eventEntity.getId())
                .title(eventEntity.getName())
                .description(eventEntity.getDescription())
                .startDateTimeUTC(eventEntity.getStartDateTimeUTC())
                .endDateTimeUTC(eventEntity.getEndDateTimeUTC())
                .allDay(eventEntity.isAllDay())
                .recurrencePattern(eventEntity.getRecurrencePattern())
                .timeZone(eventEntity.getTimeZone())
                .build();
    }
}
