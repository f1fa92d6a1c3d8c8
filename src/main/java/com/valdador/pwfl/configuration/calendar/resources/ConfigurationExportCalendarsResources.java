/*
 * Gathers resource groups and resources for a configuration export by loading them, along with
 * every resource share, from their services and handing them to the two converters. Each export
 * call loads the shares once and lets the converter filter them per item.
 */
package com.valdador.pwfl.configuration.calendar.resources;

import com.valdador.pwfl.calendar.resource.CalendarResource;
import com.valdador.pwfl.calendar.resource.CalendarResourceService;
import com.valdador.pwfl.calendar.resource.group.CalendarResourceGroup;
import com.valdador.pwfl.calendar.resource.group.CalendarResourceGroupService;
import com.valdador.pwfl.calendar.resource.share.CalendarResourceShare;
import com.valdador.pwfl.calendar.resource.share.CalendarResourceShareService;
import com.valdador.pwfl.configuration.dto.calendar.resources.ConfigurationDtoCalendarResource;
import com.valdador.pwfl.configuration.dto.calendar.resources.ConfigurationDtoCalendarResourceGroup;

import java.util.List;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Component;

@Component
@RequiredArgsConstructor
public class ConfigurationExportCalendarsResources {

    private final CalendarResourceGroupService calendarResourceGroupService;
    private final CalendarResourceService calendarResourceService;
    private final CalendarResourceShareService calendarResourceShareService;

    public List<ConfigurationDtoCalendarResourceGroup> exportResourceGroups() {
        // Every group is exported, with no active filter.
        List<CalendarResourceGroup> resourcesGroups = calendarResourceGroupService.getCalendarResourceGroups();
        List<CalendarResourceShare> shares = calendarResourceShareService.getCalendarResourceShares();

        return ConfigurationDtoCalendarsResourcesGroupConverter.convertToDto(resourcesGroups, shares);
    }

    public List<ConfigurationDtoCalendarResource> exportResources() {
        // Inactive resources are left out, but the group list below stays unfiltered so group
        // names still resolve.
        List<CalendarResource> resources = calendarResourceService.getCalendarResources().stream().filter(resource -> !resource.isInactive()).toList();
        List<CalendarResourceGroup> resourcesGroups = calendarResourceGroupService.getCalendarResourceGroups();
        List<CalendarResourceShare> shares = calendarResourceShareService.getCalendarResourceShares();

        return ConfigurationDtoCalendarsResourcesConverter.convertToDto(resources, resourcesGroups, shares);
    }
}
