/*
 * Gathers every calendar-related export behind one Spring component. Each public method forwards
 * to the matching specialised exporter and returns that exporter's list of DTOs directly, with no
 * filtering, sorting or merging of its own. The six exporters are injected through the
 * Lombok-generated constructor. The class-level transaction setting wraps each call, so a
 * delegate's reads run in one transaction, or join the caller's transaction if one is already
 * open.
 */
package com.valdador.pwfl.configuration.calendar;

import com.valdador.pwfl.configuration.calendar.calendarSet.ConfigurationExportCalendarSets;
import com.valdador.pwfl.configuration.calendar.externalcalendar.ConfigurationExportExternalCalendars;
import com.valdador.pwfl.configuration.calendar.processcalendar.ConfigurationExportProcessCalendars;
import com.valdador.pwfl.configuration.calendar.resources.ConfigurationExportCalendarsResources;
import com.valdador.pwfl.configuration.calendar.usercalendar.ConfigurationExportUserCalendars;
import com.valdador.pwfl.configuration.calendar.viewcalendar.ConfigurationExportViewCalendars;
import com.valdador.pwfl.configuration.dto.calendar.calendarSet.ConfigurationDtoCalendarSet;
import com.valdador.pwfl.configuration.dto.calendar.externalcalendar.ConfigurationDtoExternalCalendar;
import com.valdador.pwfl.configuration.dto.calendar.processcalendar.ConfigurationDtoProcessCalendar;
import com.valdador.pwfl.configuration.dto.calendar.resources.ConfigurationDtoCalendarResource;
import com.valdador.pwfl.configuration.dto.calendar.resources.ConfigurationDtoCalendarResourceGroup;
import com.valdador.pwfl.configuration.dto.calendar.usercalendar.ConfigurationDtoUserCalendar;
import com.valdador.pwfl.configuration.dto.calendar.viewcalendar.ConfigurationDtoViewCalendar;

import java.util.List;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component
@Transactional
@RequiredArgsConstructor
public class ConfigurationExportCalendars {

    /**
     * One resources exporter serves two methods, because resource groups and resources come from
     * separate calls on it. A caller needing both makes two calls, each in its own transaction
     * unless an outer one exists.
     */
    private final ConfigurationExportCalendarsResources configurationExportCalendarsResources;
    private final ConfigurationExportUserCalendars configurationExportUserCalendars;
    private final ConfigurationExportViewCalendars configurationExportViewCalendars;
    private final ConfigurationExportProcessCalendars configurationExportProcessCalendars;
    private final ConfigurationExportExternalCalendars configurationExportExternalCalendars;
    /**
     * Final fields are set once through the generated constructor, and none of the methods here
     * keep state between calls.
     */
    private final ConfigurationExportCalendarSets configurationExportCalendarSets;

    /**
     * Export all calendar resource groups.
     *
     * @return list of resource group DTOs
     */
    public List<ConfigurationDtoCalendarResourceGroup> exportGroupResources() {
        return configurationExportCalendarsResources.exportResourceGroups();
    }

    /**
     * Export all calendar resources.
     *
     * @return list of resource DTOs
     */
    public List<ConfigurationDtoCalendarResource> exportResources() {
        return configurationExportCalendarsResources.exportResources();
    }

    /**
     * Export all user calendars.
     *
     * @return list of user calendar DTOs
     */
    public List<ConfigurationDtoUserCalendar> exportUserCalendars() {
        return configurationExportUserCalendars.exportUserCalendars();
    }

    /**
     * Export all view calendars.
     *
     * @return list of view calendar DTOs
     */
    @Transactional
    public List<ConfigurationDtoViewCalendar> exportViewCalendars() {
        // The method-level annotation uses the same default settings as the class-level one, so
        // this export gets the same transaction behaviour as the others.
        return configurationExportViewCalendars.exportViewCalendars();
    }

    /**
     * Export all process calendars.
     *
     * @return list of process calendar DTOs
     */
    public List<ConfigurationDtoProcessCalendar> exportProcessCalendars() {
        return configurationExportProcessCalendars.exportProcessCalendars();
    }

    /**
     * Export all external calendars.
     *
     * @return list of external calendar DTOs
     */
    public List<ConfigurationDtoExternalCalendar> exportExternalCalendars() {
        return configurationExportExternalCalendars.exportExternalCalendars();
    }

    /**
     * Export all calendar sets.
     *
     * @return list of calendar set DTOs
     */
    public List<ConfigurationDtoCalendarSet> exportCalendarSets() {
        // Calendar sets come last only in source order. Nothing here ties the exports to a
        // sequence, so callers may invoke them in any order.
        return configurationExportCalendarSets.exportCalendarSets();
    }
}
