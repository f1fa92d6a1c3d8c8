/*
 * Creates reservations only after validation, while delete, list and count go straight to the
 * repository. createReservation checks that the process exists, then loads the resource, checks
 * that the user has a share of it, that it is active, and, when the resource never allows overlap,
 * that the period is free. Only then is the new reservation saved.
 */
package com.valdador.pwfl.calendar.processReservation;

import com.valdador.pwfl.calendar.Period;
import com.valdador.pwfl.calendar.processReservation.domain.CalendarResourceId;
import com.valdador.pwfl.calendar.processReservation.domain.ProcessId;
import com.valdador.pwfl.calendar.processReservation.domain.ProcessResourceReservation;
import com.valdador.pwfl.calendar.processReservation.domain.ProcessResourceReservationId;
import com.valdador.pwfl.calendar.processReservation.domain.ReservationNameTemplate;
import com.valdador.pwfl.calendar.processReservation.domain.UserId;
import com.valdador.pwfl.calendar.processReservation.exception.ProcessDoesNotExistException;
import com.valdador.pwfl.calendar.resource.CalendarResource;
import com.valdador.pwfl.calendar.resource.CalendarResourceAvailabilityService;
import com.valdador.pwfl.calendar.resource.CalendarResourceOverlappingEventsOptions;
import com.valdador.pwfl.calendar.resource.CalendarResourceService;
import com.valdador.pwfl.calendar.resource.exception.CalendarResourceInactiveException;
import com.valdador.pwfl.calendar.resource.exception.CalendarResourceOccupiedException;
import com.valdador.pwfl.calendar.resource.exception.CalendarResourcePermissionException;
import com.valdador.pwfl.calendar.resource.share.CalendarResourceShareService;
import com.valdador.pwfl.workflow.process.ProcessService;

import java.time.LocalDateTime;
import java.util.List;

import javax.annotation.Nullable;

import lombok.AllArgsConstructor;

import org.springframework.stereotype.Service;

@Service
@AllArgsConstructor
class ProcessResourceReservationServiceImpl implements ProcessResourceReservationService {

    private final ProcessResourceReservationRepository repository;
    private final ProcessService processService;
    private final CalendarResourceService calendarResourceService;
    private final CalendarResourceAvailabilityService calendarResourceAvailabilityService;
    private final CalendarResourceShareService calendarResourceShareService;

    @Override
    public ProcessResourceReservation createReservation(UserId userId, ProcessId processId, CalendarResourceId calendarResourceId, Period period, ReservationNameTemplate nameTemplate) {
        // A null processId fails with IllegalArgumentException before any lookup.
        validateProcessExists(processId);

        // Within this step the access check comes before the inactive check, so a user without
        // access gets a permission error rather than learning the resource's status.
        validateCalendarResource(calendarResourceId, userId, period);

        // Uses the constructor without an id, so a new reservation is always saved here.
        return repository.save(new ProcessResourceReservation(processId, calendarResourceId, period, nameTemplate));
    }

    private void validateProcessExists(ProcessId processId) {
        if (processId == null) {
            throw new IllegalArgumentException("processId must not be null");
        }
        // Fully qualified because the simple name Process would clash with java.lang.Process,
        // which is imported implicitly.
        com.valdador.pwfl.workflow.process.Process process = processService.getProcess(processId.processId());
        if (process == null) {
            throw new ProcessDoesNotExistException(processId.processId());
        }
    }

    private void validateCalendarResource(CalendarResourceId calendarResourceId, UserId userId, Period period) {
        CalendarResource calendarResource = getCalendarResource(calendarResourceId);

        if (!calendarResourceShareService.hasAccessToResource(userId.userId(), calendarResource.getId())) {
            throw new CalendarResourcePermissionException();
        }

        if (calendarResource.isInactive()) {
            throw new CalendarResourceInactiveException(calendarResource.getName());
        }

        // Only the NEVER option triggers the occupancy check; with any other option overlapping
        // reservations are accepted without one.
        if (calendarResource.getAllowOverlappingEvents() == CalendarResourceOverlappingEventsOptions.NEVER) {
            boolean isOccupied = calendarResourceAvailabilityService.isResourceOccupiedDuringInterval(
                    calendarResource.getId(),
                    period,
                    null
            );
            if (isOccupied) {
                throw new CalendarResourceOccupiedException(calendarResource.getName());
            }
        }
    }

    /**
     * Rejects a null id with IllegalArgumentException before calling the resource service.
     */
    private CalendarResource getCalendarResource(CalendarResourceId calendarResourceId) {
        if (calendarResourceId == null) {
            throw new IllegalArgumentException("calendarResourceId must not be null");
        }
        return calendarResourceService.getCalendarResource(calendarResourceId.id());
    }

    @Override
    public void deleteReservation(ProcessResourceReservationId id) {
        // No existence or permission check is made before removal.
        repository.delete(id);
    }

    @Override
    public List<ProcessResourceReservation> getReservationsForResourceByPeriod(CalendarResourceId calendarResourceId, Period period) {
        return repository.findByResourceIdAndPeriod(calendarResourceId, period);
    }

    @Override
    public long countReservationsByResourceAndPeriod(CalendarResourceId resourceId, @Nullable LocalDateTime fromDateTimeUtc, @Nullable LocalDateTime toDateTimeUtc) {
        // Null bounds are passed through unchanged; their meaning is set by the repository
        // implementation.
        return repository.countByResourceIdAndPeriod(resourceId, fromDateTimeUtc, toDateTimeUtc);
    }
}
