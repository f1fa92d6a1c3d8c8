/*
 * Turns calendar resources into export DTOs, replacing each resource's group id with that group's
 * name and attaching its shares as user/group name pairs. Groups and shares come in as whole lists
 * and are filtered per resource, so callers load them once for the entire export.
 */
package com.valdador.pwfl.configuration.calendar.resources;

import com.valdador.pwfl.calendar.resource.CalendarResource;
import com.valdador.pwfl.calendar.resource.CalendarResourceOverlappingEventsOptions;
import com.valdador.pwfl.calendar.resource.group.CalendarResourceGroup;
import com.valdador.pwfl.calendar.resource.share.CalendarResourceShare;
import com.valdador.pwfl.configuration.dto.calendar.ConfigurationDtoCalendarShare;
import com.valdador.pwfl.configuration.dto.calendar.resources.ConfigurationDtoCalendarResource;

import java.util.List;
import java.util.stream.Collectors;

public class ConfigurationDtoCalendarsResourcesConverter {

    public static List<ConfigurationDtoCalendarResource> convertToDto(List<CalendarResource> resources, List<CalendarResourceGroup> allResourceGroups, List<CalendarResourceShare> shares) {
        return resources.stream()
                .map(resource -> convertToDto(resource, allResourceGroups, shares))
                .collect(Collectors.toList());
    }

    public static ConfigurationDtoCalendarResource convertToDto(CalendarResource resource, List<CalendarResourceGroup> allResourceGroups, List<CalendarResourceShare> shares) {
        ConfigurationDtoCalendarResource dto = new ConfigurationDtoCalendarResource();
        dto.setName(resource.getName());
        dto.setDescription(resource.getDescription());
        // A null setting is exported as ALWAYS, the same default the import applies to a blank
        // value.
        dto.setAllowOverlappingEvents(resource.getAllowOverlappingEvents() != null? resource.getAllowOverlappingEvents().name() : CalendarResourceOverlappingEventsOptions.ALWAYS.name());
        dto.setInactive(resource.isInactive());
        if (resource.getResourceGroupId() != null) {
            // The group id must belong to one of allResourceGroups; otherwise get() on the empty
            // Optional throws NoSuchElementException.
            dto.setResourceGroup(allResourceGroups.stream().filter(rGroup -> resource.getResourceGroupId().equals(rGroup.getId())).findFirst().get().getName());
        }

        // Keeps shares whose resourceId equals this resource's id; for resource 7, shares with
        // resourceId 7 and 9 yield one entry.
        dto.getShares().setList(shares.stream()
                .filter(share -> resource.getId().equals(share.getResourceId()))
                .map(ConfigurationDtoCalendarsResourcesConverter::mapToConfigurationDtoCalendarResourceShare)
                .collect(Collectors.toList()));

        return dto;
    }

    private static ConfigurationDtoCalendarShare mapToConfigurationDtoCalendarResourceShare(CalendarResourceShare share) {
        ConfigurationDtoCalendarShare resourceShare = new ConfigurationDtoCalendarShare();
        resourceShare.setUser(share.getUsername());
        resourceShare.setGroup(share.getGroup());
        return resourceShare;
    }
}
