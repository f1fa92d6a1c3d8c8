/*
 * Gathers every calendar-related list of a configuration into one node: resource groups,
 * resources, user, view, process and external calendars, and calendar sets. Each list is created
 * empty at construction, so callers can read from or add to any of them without a null check
 * unless a setter replaces one with null. The node extends the base object rather than the list
 * container, so it holds no list of its own, and the seven typed lists are reached through the
 * Lombok getters and setters.
 */
package com.valdador.pwfl.configuration.dto.calendar;

import com.valdador.pwfl.configuration.dto.ConfigurationDtoConfigObject;
import com.valdador.pwfl.configuration.dto.ConfigurationDtoListContainer;
import com.valdador.pwfl.configuration.dto.calendar.calendarSet.ConfigurationDtoCalendarSet;
import com.valdador.pwfl.configuration.dto.calendar.externalcalendar.ConfigurationDtoExternalCalendar;
import com.valdador.pwfl.configuration.dto.calendar.processcalendar.ConfigurationDtoProcessCalendar;
import com.valdador.pwfl.configuration.dto.calendar.resources.ConfigurationDtoCalendarResource;
import com.valdador.pwfl.configuration.dto.calendar.resources.ConfigurationDtoCalendarResourceGroup;
import com.valdador.pwfl.configuration.dto.calendar.usercalendar.ConfigurationDtoUserCalendar;
import com.valdador.pwfl.configuration.dto.calendar.viewcalendar.ConfigurationDtoViewCalendar;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Configuration transfer node: calendars container.
 */
@Getter
@Setter
@NoArgsConstructor
public class ConfigurationDtoCalendarsContainer extends ConfigurationDtoConfigObject {

    private ConfigurationDtoListContainer<ConfigurationDtoCalendarResourceGroup> calendarResourceGroups = new ConfigurationDtoListContainer<>();
    private ConfigurationDtoListContainer<ConfigurationDtoCalendarResource> calendarResources = new ConfigurationDtoListContainer<>();
    /**
     * User, view, process and external calendars share the abstract calendar base, so each of
     * their entries carries a name, an owner, a colour and shares.
     */
    private ConfigurationDtoListContainer<ConfigurationDtoUserCalendar> userCalendars = new ConfigurationDtoListContainer<>();
    private ConfigurationDtoListContainer<ConfigurationDtoViewCalendar> viewCalendars = new ConfigurationDtoListContainer<>();
    private ConfigurationDtoListContainer<ConfigurationDtoProcessCalendar> processCalendars = new ConfigurationDtoListContainer<>();
    private ConfigurationDtoListContainer<ConfigurationDtoExternalCalendar> externalCalendars = new ConfigurationDtoListContainer<>();
    private ConfigurationDtoListContainer<ConfigurationDtoCalendarSet> calendarSets = new ConfigurationDtoListContainer<>();
}
