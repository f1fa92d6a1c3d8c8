/*
 * Spring component that builds the external-calendar part of a configuration export by loading all
 * external calendars from the service and passing them to the converter.
 */
package com.valdador.pwfl.configuration.calendar.externalcalendar;

import com.valdador.pwfl.calendar.external.ExternalCalendarEntity;
import com.valdador.pwfl.calendar.external.api.ExternalCalendarService;
import com.valdador.pwfl.configuration.dto.calendar.externalcalendar.ConfigurationDtoExternalCalendar;

import java.util.List;

import lombok.AllArgsConstructor;

import org.springframework.stereotype.Component;

@Component
@AllArgsConstructor
public class ConfigurationExportExternalCalendars {
    private final ExternalCalendarService externalCalendarService;

    public List<ConfigurationDtoExternalCalendar> exportExternalCalendars() {
        // The "shares" argument goes with the fetch because the converter reads each calendar's
        // shares.
        final List<ExternalCalendarEntity> calendars = externalCalendarService.getAll("shares");
        return ConfigurationDtoExternalCalendarConverter.convertToDto(calendars);
    }
}
