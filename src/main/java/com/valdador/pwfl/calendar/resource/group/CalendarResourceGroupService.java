/*
 * Service contract for resource groups built on the generic editable service. Its methods take and
 * return CalendarResourceGroup values rather than entities. Each method declares the unchecked
 * exceptions it may raise: not-found for an unknown group id, empty-property on create and update,
 * not-empty on deletion, and user-not-found when listing the groups a user sees.
 */
package com.valdador.pwfl.calendar.resource.group;

import com.valdador.pwfl.administration.user.exception.UserNotFoundException;
import com.valdador.pwfl.calendar.resource.exception.CalendarResourceGroupNotEmptyException;
import com.valdador.pwfl.calendar.resource.exception.CalendarResourceGroupNotFoundException;
import com.valdador.pwfl.support.EditableService;
import com.valdador.pwfl.util.exception.EmptyPropertyException;

import java.util.List;

public interface CalendarResourceGroupService extends EditableService<CalendarResourceGroupEntity, Long> {
    List<CalendarResourceGroup> getCalendarResourceGroups();
    CalendarResourceGroup getCalendarResourceGroup(Long id)
            throws CalendarResourceGroupNotFoundException;
    CalendarResourceGroup createCalendarResourceGroup(CalendarResourceGroup calendarResourceGroup)
            throws CalendarResourceGroupNotFoundException, EmptyPropertyException;
    CalendarResourceGroup updateCalendarResourceGroup(Long id, CalendarResourceGroup calendarResourceGroup)
            throws CalendarResourceGroupNotFoundException, EmptyPropertyException;
    void deleteCalendarResourceGroup(Long id)
            throws CalendarResourceGroupNotFoundException, CalendarResourceGroupNotEmptyException;
    List<CalendarResourceGroup> getCalendarResourceGroupsSeenByUser(String username) throws UserNotFoundException;
}
