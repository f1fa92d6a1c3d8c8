/*
 * Declares the calls plugins use to create, delete and count process reservations of a single
 * calendar resource.
 */
package com.valdador.pwfl.calendar.processReservation;

import java.time.LocalDateTime;

/**
 * Reservations of calendar resources by processes, as offered to plugins.
 */
public interface ProcessReservationService {

    /**
     * The times carry no zone, and the parameter names mark them as UTC, so callers convert before
     * calling.
     */
    long createReservation(String processId, long calendarResourceId, boolean allDay, LocalDateTime startDateTimeUtc,
                           LocalDateTime endDateTimeUtc, String nameTemplate);

    void deleteReservation(long id);

    long countReservationsByResourceAndPeriod(long calendarResourceId, LocalDateTime startDateTimeUtc, LocalDateTime endDateTimeUtc);
}
