/*
 * Refers to one member calendar of a set by its name and a type string, both set through setters.
 */
package com.valdador.pwfl.configuration.dto.calendar.calendarSet;

import com.valdador.pwfl.configuration.dto.ConfigurationDtoConfigObject;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Configuration transfer node: calendar set calendar.
 */
@Getter
@Setter
@NoArgsConstructor
public class ConfigurationDtoCalendarSetCalendar extends ConfigurationDtoConfigObject {

    private String name;
    private String type;
}
