/*
 * Mutable bean for one resolved occurrence, holding UTC start and end date-times and an all-day
 * flag, with Lombok accessors, builder and constructors.
 */
package com.valdador.pwfl.calendar.recurrence;

import java.time.LocalDateTime;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class DateOccurrence {

    private LocalDateTime startDateTimeUTC;
    private LocalDateTime endDateTimeUTC;
    private boolean allDay;

}
