/*
 * Converts calendar date strings to UTC LocalDateTime values and back. All-day values use a
 * date-only ISO form, and other values use an ISO offset date-time.
 */
package com.valdador.pwfl.calendar.support;

import com.valdador.pwfl.i18n.MessageHelperBean;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;

import lombok.AllArgsConstructor;

import org.springframework.stereotype.Component;

@AllArgsConstructor
@Component
public class CalendarDateConverter {

	private final ZoneOffset zoneOffset = ZoneOffset.UTC;

	private final MessageHelperBean messageHelper;

	/**
	 * Returns null for null input. A string that fails to parse becomes an
	 * IllegalArgumentException that carries a localized message and the expected pattern.
	 */
	public LocalDateTime toLocalDateTime(String date, boolean allDay) {
		try {
			if (date == null) {
				return null;
			}
			if (allDay) {
				return LocalDate.parse(date).atStartOfDay();
			}
			// Normalizes to UTC before dropping the offset, so 10:30+02:00 becomes 08:30.
			return OffsetDateTime.parse(date).atZoneSameInstant(ZoneOffset.UTC).toLocalDateTime();
		} catch (DateTimeParseException e) {
			throw new IllegalArgumentException("%s %s"
					.formatted(
							messageHelper.getMessage("Niepoprawny_format_daty_wymagany_format_to"),
							allDay ? "yyyy-MM-dd" : "yyyy-MM-dd'T'HH:mm:ssXXX"),
					e);
		}
	}

	public String formatDate(LocalDateTime dateTimeUTC, boolean allDay) {
		DateTimeFormatter dateTimeFormatter = allDay ? DateTimeFormatter.ISO_LOCAL_DATE
				: DateTimeFormatter.ISO_OFFSET_DATE_TIME;
		// Treats the input as UTC, so all-day values print as the date alone and other values
		// print with a Z offset.
		return dateTimeUTC.atZone(zoneOffset).format(dateTimeFormatter);
	}

}
