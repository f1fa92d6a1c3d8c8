/*
 * Storage port for reservations in domain terms, hiding the JPA entity and mapper behind
 * identifiers, periods and domain records.
 */
package com.valdador.pwfl.calendar.processReservation;

import com.valdador.pwfl.calendar.Period;
import com.valdador.pwfl.calendar.processReservation.domain.CalendarResourceId;
import com.valdador.pwfl.calendar.processReservation.domain.ProcessResourceReservation;
import com.valdador.pwfl.calendar.processReservation.domain.ProcessResourceReservationId;

import java.time.LocalDateTime;
import java.util.List;
import java.util.Optional;

public interface ProcessResourceReservationRepository {

    /**
     * Returns the stored reservation, which callers use instead of the argument.
     */
    ProcessResourceReservation save(ProcessResourceReservation resourceReservation);

    List<ProcessResourceReservation> findByResourceIdAndPeriod(CalendarResourceId calendarResourceId, Period period);

    Optional<ProcessResourceReservation> findById(ProcessResourceReservationId id);

    void delete(ProcessResourceReservationId id);

    /**
     * Bounds are raw UTC date-times; the service passes them through and declares both nullable.
     */
    long countByResourceIdAndPeriod(CalendarResourceId resourceId, LocalDateTime fromDateTimeUtc, LocalDateTime toDateTimeUtc);
}
