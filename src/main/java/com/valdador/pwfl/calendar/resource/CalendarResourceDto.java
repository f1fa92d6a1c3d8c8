package com.valdador.pwfl.calendar.resource;

/**
 * Calendar resource as the facades hand it to plugins.
 */
public record CalendarResourceDto(
        Long id,
        String name,
        String description,
        Long resourceGroupId,
        CalendarResourceOverlappingEventsOptions allowOverlappingEvents
) {
}
