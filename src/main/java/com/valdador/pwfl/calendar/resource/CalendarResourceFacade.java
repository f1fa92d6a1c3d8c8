/*
 * Declares plugin-facing calls that create and delete calendar resources, share them with a user
 * or a user group by name, and read them back as CalendarResourceDto records.
 */
package com.valdador.pwfl.calendar.resource;

import com.valdador.pwfl.administration.user.User;

import java.util.List;
import java.util.Optional;

/**
 * Calendar resources and their shares, as offered to plugins.
 */
public interface CalendarResourceFacade {

    long createCalendarResource(String name, String description, Long resourceGroupId,
                                CalendarResourceOverlappingEventsOptions allowOverlappingEvents);

    void deleteCalendarResource(long id);

    long createCalendarResourceShareForUser(long id, String username);

    long createCalendarResourceShareForGroup(long id, String group);

    void deleteCalendarResourceShare(long id);

    List<CalendarResourceDto> getAllResources();

    List<CalendarResourceDto> getResourcesForUser(User user);

    /**
     * The return type is Optional, so callers must handle an id that matches no resource.
     */
    Optional<CalendarResourceDto> getResource(long id);
}
