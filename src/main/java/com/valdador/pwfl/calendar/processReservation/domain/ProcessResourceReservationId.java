/*
 * Identifies a process resource reservation by a numeric id value.
 */
package com.valdador.pwfl.calendar.processReservation.domain;

public record ProcessResourceReservationId(
        long id
) {
}
