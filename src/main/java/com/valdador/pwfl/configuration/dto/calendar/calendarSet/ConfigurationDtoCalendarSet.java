/*
 * Groups calendars into one set for transfer, with an owner and its own share list. Both lists
 * start empty.
 */
package com.valdador.pwfl.configuration.dto.calendar.calendarSet;

import com.valdador.pwfl.configuration.dto.ConfigurationDtoConfigObject;
import com.valdador.pwfl.configuration.dto.ConfigurationDtoListContainer;
import com.valdador.pwfl.configuration.dto.calendar.ConfigurationDtoCalendarShare;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Configuration transfer node: calendar set.
 */
@Getter
@Setter
@NoArgsConstructor
public class ConfigurationDtoCalendarSet extends ConfigurationDtoConfigObject {

    private String name;
    private String owner;
    /**
     * Entries name their calendars by name and type strings rather than holding the calendar nodes
     * themselves.
     */
    private ConfigurationDtoListContainer<ConfigurationDtoCalendarSetCalendar> calendars = new ConfigurationDtoListContainer<>();
    private ConfigurationDtoListContainer<ConfigurationDtoCalendarShare> shares = new ConfigurationDtoListContainer<>();
}
