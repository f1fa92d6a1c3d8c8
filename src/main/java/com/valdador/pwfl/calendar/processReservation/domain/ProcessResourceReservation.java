/*
 * Bundles a process's reservation of a calendar resource over a period with its own id and a name
 * template.
 */
package com.valdador.pwfl.calendar.processReservation.domain;

import com.valdador.pwfl.calendar.Period;

public record ProcessResourceReservation(
        ProcessResourceReservationId id,
        ProcessId processId,
        CalendarResourceId resourceId,
        Period period,
        ReservationNameTemplate nameTemplate
) {

    /**
     * Creates a reservation whose id is null; all other components pass through unchanged.
     */
    public ProcessResourceReservation(
            ProcessId processId,
            CalendarResourceId resourceId,
            Period period,
            ReservationNameTemplate nameTemplate
    ) {
        this(null, processId, resourceId, period, nameTemplate);
    }
}
