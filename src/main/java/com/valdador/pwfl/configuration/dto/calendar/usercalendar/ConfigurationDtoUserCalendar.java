/*
 * Adds a plain list of resource group strings to the calendar base. Unlike the container fields,
 * it is not initialised and stays null until set.
 */
package com.valdador.pwfl.configuration.dto.calendar.usercalendar;

import com.valdador.pwfl.configuration.dto.calendar.ConfigurationDtoCalendar;

import java.util.List;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Configuration transfer node: user calendar.
 */
@Getter
@Setter
@NoArgsConstructor
public class ConfigurationDtoUserCalendar extends ConfigurationDtoCalendar {

    private List<String> resourceGroups;
}
