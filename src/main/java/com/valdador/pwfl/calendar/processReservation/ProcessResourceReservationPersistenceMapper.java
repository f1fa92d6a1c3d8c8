package com.valdador.pwfl.calendar.processReservation;

import com.valdador.pwfl.calendar.Period;
import com.valdador.pwfl.calendar.processReservation.domain.CalendarResourceId;
import com.valdador.pwfl.calendar.processReservation.domain.ProcessId;
import com.valdador.pwfl.calendar.processReservation.domain.ProcessResourceReservation;
import com.valdador.pwfl.calendar.processReservation.domain.ProcessResourceReservationId;
import com.valdador.pwfl.calendar.processReservation.domain.ReservationNameTemplate;
import com.valdador.pwfl.calendar.resource.CalendarResourceEntity;
import com.valdador.pwfl.workflow.process.ProcessEntity;
import com.valdador.pwfl.workflow.process.ProcessService;

import lombok.AllArgsConstructor;

import org.springframework.stereotype.Component;

@Component
@AllArgsConstructor
class ProcessResourceReservationPersistenceMapper {

    private final ProcessService processService;

    ProcessResourceReservationEntity toEntity(ProcessResourceReservation resourceReservation) {
        // Cast because the entity association needs the JPA type, while the service returns the
        // general Process type.
        ProcessEntity process = (ProcessEntity) processService.getProcess(resourceReservation.processId().processId());
        // A missing template is stored as a null column.
        String nameTemplate = resourceReservation.nameTemplate() != null
                ? resourceReservation.nameTemplate().nameTemplate()
                : null;
        // The domain reservation's own id is never copied, so the entity always leaves the builder
        // without an id.
        return ProcessResourceReservationEntity.builder()
                .process(process)
                .calendarResource(new CalendarResourceEntity(resourceReservation.resourceId().id()))
                .allDay(resourceReservation.period().allDay())
                .startDateTimeUTC(resourceReservation.period().startDateTimeUtc())
                .endDateTimeUTC(resourceReservation.period().endDateTimeUtc())
                .nameTemplate(nameTemplate)
                .build();
    }

    ProcessResourceReservation toDomain(ProcessResourceReservationEntity entity) {
        return new ProcessResourceReservation(
                new ProcessResourceReservationId(entity.getId()),
                new ProcessId(entity.getProcess().getProcessId()),
                new CalendarResourceId(entity.getCalendarResource().getId()),
                new Period(
                        entity.isAllDay(),
                        entity.getStartDateTimeUTC(),
                        entity.getEndDateTimeUTC()
                ),
                new ReservationNameTemplate(entity.getNameTemplate())
        );
    }

}
