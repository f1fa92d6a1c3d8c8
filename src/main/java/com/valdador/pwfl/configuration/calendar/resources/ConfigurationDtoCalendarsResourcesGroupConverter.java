/*
 * Turns resource groups into export DTOs, replacing a parent group id with the parent's name and
 * attaching the shares made on each group. The list overload passes that same group list as the
 * parent lookup table, so every parent must be in it.
 */
package com.valdador.pwfl.configuration.calendar.resources;

import com.valdador.pwfl.calendar.resource.group.CalendarResourceGroup;
import com.valdador.pwfl.calendar.resource.share.CalendarResourceShare;
import com.valdador.pwfl.configuration.dto.calendar.ConfigurationDtoCalendarShare;
import com.valdador.pwfl.configuration.dto.calendar.resources.ConfigurationDtoCalendarResourceGroup;

import java.util.List;
import java.util.stream.Collectors;

public class ConfigurationDtoCalendarsResourcesGroupConverter {

    public static List<ConfigurationDtoCalendarResourceGroup> convertToDto(List<CalendarResourceGroup> resourceGroups, List<CalendarResourceShare> shares) {
        return resourceGroups.stream()
                .map(resGroup -> convertToDto(resGroup, resourceGroups, shares))
                .collect(Collectors.toList());
    }

    public static ConfigurationDtoCalendarResourceGroup convertToDto(CalendarResourceGroup resourceGroup, List<CalendarResourceGroup> allResourceGroups, List<CalendarResourceShare> shares) {
        ConfigurationDtoCalendarResourceGroup dto = new ConfigurationDtoCalendarResourceGroup();
        dto.setName(resourceGroup.getName());
        dto.setDescription(resourceGroup.getDescription());
        if (resourceGroup.getParentResourceGroupId() != null) {
            // Throws NoSuchElementException when the parent id is not among allResourceGroups.
            dto.setParentResourceGroup(allResourceGroups.stream().filter(rGroup -> rGroup.getId().equals(resourceGroup.getParentResourceGroupId())).findFirst().get().getName());
        }

        // Selects shares by resourceGroupId, so shares tied to a single resource are excluded; a
        // group with no shares gets an empty list.
        dto.getShares().setList(shares.stream()
                .filter(share -> resourceGroup.getId().equals(share.getResourceGroupId()))
                .map(ConfigurationDtoCalendarsResourcesGroupConverter::mapToConfigurationDtoCalendarResourceShare)
                .collect(Collectors.toList()));

        return dto;
    }

    /**
     * Only the user and group names are exported, matching the import, which looks principals up
     * by name.
     */
    private static ConfigurationDtoCalendarShare mapToConfigurationDtoCalendarResourceShare(CalendarResourceShare share) {
        ConfigurationDtoCalendarShare resourceShare = new ConfigurationDtoCalendarShare();
        resourceShare.setUser(share.getUsername());
        resourceShare.setGroup(share.getGroup());
        return resourceShare;
    }
}
