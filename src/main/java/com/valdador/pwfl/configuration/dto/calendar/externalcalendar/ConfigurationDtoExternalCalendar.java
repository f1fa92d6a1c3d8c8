/*
 * Adds a source URL and a sync interval in minutes to the calendar base. The interval is boxed, so
 * it stays null until set.
 */
package com.valdador.pwfl.configuration.dto.calendar.externalcalendar;

import com.valdador.pwfl.configuration.dto.calendar.ConfigurationDtoCalendar;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Configuration transfer node: external calendar.
 */
@Getter
@Setter
@NoArgsConstructor
public class ConfigurationDtoExternalCalendar extends ConfigurationDtoCalendar {

    private String url;
    private Integer syncIntervalMinutes;
}
