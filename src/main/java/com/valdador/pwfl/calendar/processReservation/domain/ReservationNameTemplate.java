/*
 * Holds a reservation name template, trimmed when present; null stays null.
 */
package com.valdador.pwfl.calendar.processReservation.domain;

public record ReservationNameTemplate(
        String nameTemplate
) {

    public ReservationNameTemplate {
        if (nameTemplate != null) {
            nameTemplate = nameTemplate.trim();
        }
    }
}
