/*
 * Declares plugin-facing calls that create, delete, share and read calendar resource groups, each
 * of which may sit under a parent group given by its id.
 */
package com.valdador.pwfl.calendar.resource;

import java.util.List;
import java.util.Optional;

/**
 * Calendar resource groups and their shares, as offered to plugins.
 */
public interface CalendarResourceGroupFacade {

    long createCalendarResourceGroup(String name, String description, Long parentResourceGroupId);

    void deleteCalendarResourceGroup(long id);

    long createCalendarResourceGroupShareForUser(long id, String username);

    long createCalendarResourceShareGroupForGroup(long id, String group);

    void deleteCalendarResourceGroupShare(long id);

    List<CalendarResourceGroupDto> getAllCalendarResourceGroups();

    /**
     * The return type is Optional, so callers handle an absent group.
     */
    Optional<CalendarResourceGroupDto> getCalendarResourceGroup(long id);
}
