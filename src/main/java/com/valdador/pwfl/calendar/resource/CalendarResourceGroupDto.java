package com.valdador.pwfl.calendar.resource;

/**
 * Calendar resource group as the facades hand it to plugins; a null parent marks a top-level group.
 */
public record CalendarResourceGroupDto(
        Long id,
        String name,
        String description,
        Long parentResourceGroupId
) {
}
