/*
 * Parses a date string into a LocalDateTime, reading it as a plain ISO date when allDay is set and
 * as an ISO date-time with an offset otherwise.
 */
package com.valdador.pwfl.calendar.process;

import com.valdador.pwfl.i18n.MessageHelperBean;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.format.DateTimeParseException;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Component;

@Component
@RequiredArgsConstructor
class ProcessCalendarDateConverter {

    private final MessageHelperBean messageHelper;

    public LocalDateTime toLocalDateTime(String date, boolean allDay) {
        try {
            // A null input gives null instead of an exception.
            if (date == null) return null;
            if (allDay) {
                return LocalDate.parse(date).atStartOfDay();
            }
            // The offset is dropped, not converted, so a time written as 10:00+02:00 yields 10:00
            // local.
            return OffsetDateTime.parse(date).toLocalDateTime();
        } catch (DateTimeParseException e) {
            // A parse failure is rethrown as IllegalArgumentException with the looked-up message,
            // a space, and the pattern expected for this allDay flag, and the parse exception is
            // kept as the cause.
            throw new IllegalArgumentException("%s %s".formatted(
                    messageHelper.getMessage("Niepoprawny_format_daty_wymagany_format_to"),
                    (allDay) ? "yyyy-MM-dd" : "yyyy-MM-dd'T'HH:mm:ssXXX"
            ), e);
        }
    }
}
