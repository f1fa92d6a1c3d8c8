package com.valdador.pwfl.calendar.processReservation;

import com.valdador.pwfl.calendar.Period;
import com.valdador.pwfl.calendar.processReservation.domain.CalendarResourceId;
import com.valdador.pwfl.calendar.processReservation.domain.ProcessId;
import com.valdador.pwfl.calendar.processReservation.domain.ProcessResourceReservation;
import com.valdador.pwfl.calendar.processReservation.domain.ProcessResourceReservationId;
import com.valdador.pwfl.calendar.processReservation.domain.ReservationNameTemplate;
import com.valdador.pwfl.calendar.processReservation.domain.UserId;

import java.time.LocalDateTime;
import java.util.List;

/**
 * Reservation operations for calendar resources tied to workflow processes.
 */
public interface ProcessResourceReservationService {

    /**
     * Creates a new reservation for a calendar resource, related to the given process.
     *
     * @param nameTemplate template for reservation name, may include "${}" placeholders for process variables (optional)
     */
    ProcessResourceReservation createReservation(UserId userId, ProcessId processId, CalendarResourceId calendarResourceId, Period period, ReservationNameTemplate nameTemplate);

    /**
     * Performs no permission or existence check before deleting.
     */
    void deleteReservation(ProcessResourceReservationId id);

    List<ProcessResourceReservation> getReservationsForResourceByPeriod(CalendarResourceId calendarResourceId, Period period);

    /**
     * Both bounds are UTC and may be null.
     */
    long countReservationsByResourceAndPeriod(CalendarResourceId resourceId, LocalDateTime fromDateTimeUtc, LocalDateTime toDateTimeUtc);
}
