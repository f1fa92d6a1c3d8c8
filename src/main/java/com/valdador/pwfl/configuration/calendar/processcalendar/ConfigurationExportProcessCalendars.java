/*
 * Spring component that builds the process-calendar part of a configuration export by loading all
 * process calendars and passing them to the converter.
 */
package com.valdador.pwfl.configuration.calendar.processcalendar;

import com.valdador.pwfl.calendar.process.ProcessCalendarEntity;
import com.valdador.pwfl.calendar.process.api.ProcessCalendarService;
import com.valdador.pwfl.configuration.dto.calendar.processcalendar.ConfigurationDtoProcessCalendar;

import java.util.List;

import lombok.AllArgsConstructor;

import org.springframework.stereotype.Component;

@Component
@AllArgsConstructor
public class ConfigurationExportProcessCalendars {
    private final ProcessCalendarService processCalendarService;

    public List<ConfigurationDtoProcessCalendar> exportProcessCalendars() {
        // "shares" and "criteria" go with the fetch because the converter reads both collections
        // on each calendar.
        final List<ProcessCalendarEntity> calendars = processCalendarService.getAll("shares", "criteria");
        return ConfigurationDtoProcessCalendarConverter.convertToDto(calendars);
    }
}
