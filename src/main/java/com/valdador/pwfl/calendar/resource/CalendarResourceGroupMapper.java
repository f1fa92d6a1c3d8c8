/*
 * Converts a domain resource group into the DTO by copying id, name, description and parent group
 * id; the group's translated name and description are not carried over.
 */
package com.valdador.pwfl.calendar.resource;

import com.valdador.pwfl.calendar.resource.group.CalendarResourceGroup;

import org.springframework.stereotype.Component;

@Component
public class CalendarResourceGroupMapper {

    public CalendarResourceGroupDto toCalendarResourceGroupDto(CalendarResourceGroup calendarResourceGroup) {
        return new CalendarResourceGroupDto(
                calendarResourceGroup.getId(),
                calendarResourceGroup.getName(),
                calendarResourceGroup.getDescription(),
                calendarResourceGroup.getParentResourceGroupId()
        );
    }
}
