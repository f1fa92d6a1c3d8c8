/*
 * Converts recurrence-event exclusions between the persisted entity and the plain model in both
 * directions. The caller supplies the owning event entity when building an entity, and the event
 * is reduced to its id when reading one back.
 */
package com.valdador.pwfl.calendar.event;

import org.springframework.stereotype.Component;

@Component
public class RecurrenceEventExclusionMapper {

    /**
     * The model's id is not copied, so the result is always a fresh entity; the event link comes
     * from the second argument, not from the model's eventId.
     */
    public RecurrenceEventExclusionEntity toRecurrenceEventExclusionEntity(
            RecurrenceEventExclusion recurrenceEventExclusion,
            UserCalendarEventEntity userCalendarEventEntity) {
        return RecurrenceEventExclusionEntity.builder()
                .allDay(recurrenceEventExclusion.isAllDay())
                .startDateTimeUTC(recurrenceEventExclusion.getStartDateTimeUTC())
                .endDateTimeUTC(recurrenceEventExclusion.getEndDateTimeUTC())
                .event(userCalendarEventEntity)
                .build();
    }

    /**
     * Requires the entity to have an event, since eventId is read from it; the id is whatever the
     * entity holds at the time of the call.
     */
    public RecurrenceEventExclusion toRecurrenceEventExclusion(RecurrenceEventExclusionEntity recurrenceEventExclusionEntity) {
        return RecurrenceEventExclusion.builder()
                .id(recurrenceEventExclusionEntity.getId())
                .allDay(recurrenceEventExclusionEntity.isAllDay())
                .startDateTimeUTC(recurrenceEventExclusionEntity.getStartDateTimeUTC())
                .endDateTimeUTC(recurrenceEventExclusionEntity.getEndDateTimeUTC())
                .eventId(recurrenceEventExclusionEntity.getEvent().getId())
                .build();
    }

}
