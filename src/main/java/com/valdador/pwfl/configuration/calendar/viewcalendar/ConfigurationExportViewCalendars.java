package com.valdador.pwfl.configuration.calendar.viewcalendar;

import com.valdador.pwfl.calendar.view.ViewCalendarEntity;
import com.valdador.pwfl.calendar.view.api.ViewCalendarService;
import com.valdador.pwfl.configuration.dto.calendar.viewcalendar.ConfigurationDtoViewCalendar;

import java.util.List;

import lombok.AllArgsConstructor;

import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

/**
 * Component for exporting view calendars from the system.
 * This class retrieves all view calendars and converts them to DTOs for configuration export.
 */
@Component
@AllArgsConstructor
public class ConfigurationExportViewCalendars {

    private final ViewCalendarService viewCalendarService;

    /**
     * Exports all view calendars from the system and converts them to DTOs.
     *
     * @return a list of view calendar DTOs ready for configuration export
     */
    @Transactional
    public List<ConfigurationDtoViewCalendar> exportViewCalendars() {
        // "shares" is passed so that shares come back with the calendars. The converter reads
        // getShares() while the transaction from @Transactional is still open.
        List<ViewCalendarEntity> calendars = viewCalendarService.getAll("shares");
        return ConfigurationDtoViewCalendarConverter.convertToDto(calendars);
    }
}
