/*
 * Lists everything reserving a calendar resource in a period by merging process reservations from
 * ProcessResourceReservationService with calendar events from UserCalendarService. Both queries
 * use the same non-all-day Period built from the UTC bounds. Each result is mapped to a
 * CalendarResourceReservationDto tagged with its source. Events are queried for the user "admin",
 * and the returned list has process reservations first, then events.
 */
package com.valdador.pwfl.calendar.resource;

import com.valdador.plugin.framework.service.Provides;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserService;
import com.valdador.pwfl.calendar.Period;
import com.valdador.pwfl.calendar.event.UserCalendarEvent;
import com.valdador.pwfl.calendar.processReservation.ProcessResourceReservationService;
import com.valdador.pwfl.calendar.processReservation.domain.CalendarResourceId;
import com.valdador.pwfl.calendar.processReservation.domain.ProcessResourceReservation;
import com.valdador.pwfl.calendar.user.api.UserCalendarService;

import java.time.LocalDateTime;
import java.util.List;
import java.util.stream.Stream;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;

@Service
@Provides(CalendarResourceAvailabilityFacade.class)
@RequiredArgsConstructor
class CalendarResourceAvailabilityFacadeImpl implements CalendarResourceAvailabilityFacade {

    private final ProcessResourceReservationService processResourceReservationService;

    private final UserCalendarService userCalendarService;

    private final UserService userService;

    /**
     * Both streams stay lazy until toList at the end, which returns an unmodifiable list.
     */
    public List<CalendarResourceReservationDto> getCalendarResourceReservationsInPeriod(
            long calendarResourceId, LocalDateTime fromDateTimeUtc, LocalDateTime toDateTimeUtc) {

        Stream<CalendarResourceReservationDto> processReservations = processResourceReservationService
                .getReservationsForResourceByPeriod(
                        new CalendarResourceId(calendarResourceId),
                        new Period(false, fromDateTimeUtc, toDateTimeUtc)
                )
                .stream()
                .map(this::fromProcessResourceReservation);

        // Loads the user "admin" with the "groups" item requested; this user is passed to the
        // event query.
        User adminUser = userService.getUser("admin", new String[]{"groups"});

        // Each event DTO gets the requested resource id rather than one read from the event.
        Stream<CalendarResourceReservationDto> eventReservations = userCalendarService
                .getEventsForResourceByPeriod(
                        calendarResourceId,
                        adminUser,
                        new Period(false, fromDateTimeUtc, toDateTimeUtc)
                )
                .stream()
                .map(event -> fromUserCalendarEvent(event, calendarResourceId));

        return Stream.concat(processReservations, eventReservations).toList();
    }

    /**
     * Process reservations fill the process id and leave the event id null; resource id, all-day
     * flag and times come from the reservation itself.
     */
    private CalendarResourceReservationDto
    fromProcessResourceReservation(ProcessResourceReservation processResourceReservation) {
        return new CalendarResourceReservationDto(
                processResourceReservation.resourceId().id(),
                CalendarResourceReservationDto.ReservationSource.PROCESS,
                null,
                processResourceReservation.processId().processId(),
                processResourceReservation.period().allDay(),
                processResourceReservation.period().startDateTimeUtc(),
                processResourceReservation.period().endDateTimeUtc()
        );
    }

    /**
     * Event DTOs fill the event id and leave the process id null; the all-day flag and UTC times
     * come from the event.
     */
    private CalendarResourceReservationDto
    fromUserCalendarEvent(UserCalendarEvent event, long calendarResourceId) {
        return new CalendarResourceReservationDto(
                calendarResourceId,
                CalendarResourceReservationDto.ReservationSource.EVENT,
                event.getId(),
                null,
                event.isAllDay(),
                event.getStartDateTimeUTC(),
                event.getEndDateTimeUTC()
        );
    }
}
