package com.valdador.pwfl.calendar.resource;

import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.exception.UserNotFoundException;
import com.valdador.pwfl.calendar.event.UserCalendarEvent;
import com.valdador.pwfl.calendar.resource.exception.CalendarResourceGroupNotAllowedException;
import com.valdador.pwfl.calendar.resource.exception.CalendarResourceGroupNotFoundException;
import com.valdador.pwfl.calendar.resource.exception.CalendarResourceInactiveException;
import com.valdador.pwfl.calendar.resource.exception.CalendarResourceNotFoundException;
import com.valdador.pwfl.calendar.resource.exception.CalendarResourceOccupiedException;
import com.valdador.pwfl.calendar.resource.exception.CalendarResourcePermissionException;
import com.valdador.pwfl.calendar.resource.group.CalendarResourceGroup;
import com.valdador.pwfl.calendar.resource.tree.CalendarResourceTreeNode;
import com.valdador.pwfl.support.EditableService;
import com.valdador.pwfl.util.exception.EmptyPropertyException;

import java.util.List;

import javax.annotation.Nullable;

public interface CalendarResourceService extends EditableService<CalendarResourceEntity, Long> {

    List<CalendarResource> getCalendarResources();

    /**
     * Throws instead of returning null when the id is unknown.
     */
    CalendarResource getCalendarResource(Long id) throws CalendarResourceNotFoundException;

    CalendarResource createCalendarResource(CalendarResource calendarResource) throws EmptyPropertyException, CalendarResourceGroupNotFoundException;

    /**
     * The id argument identifies the row to change, so any id inside calendarResource is not the
     * one used.
     */
    CalendarResource updateCalendarResource(Long id, CalendarResource calendarResource) throws CalendarResourceNotFoundException,
            EmptyPropertyException, CalendarResourceGroupNotFoundException;

    void deleteCalendarResource(Long id) throws CalendarResourceNotFoundException;

    List<CalendarResourceTreeNode> getCalendarResourceTreeForUser(String username) throws UserNotFoundException;

    List<CalendarResourceTreeNode> getCalendarResourceTree();

    /**
     * When allowedGroupIds is null, no group restriction applies; when given, it narrows the tree
     * to those groups and their subgroups. Inactive resources are shown only when listed in
     * allowedInactiveResources.
     */
    List<CalendarResourceTreeNode> getCalendarResourceTreeForUser(String username, @Nullable List<Long> allowedGroupIds, @Nullable List<Long> allowedInactiveResources) throws UserNotFoundException;

    /**
     * Checks every resource in the event for access permission, allowed groups, active
     * state and overlapping bookings. The optional exclusion lets the check ignore reservations of
     * one event, or one occurrence of a recurring event, such as the event being edited.
     */
    void validateResourcesUsedInEvent(UserCalendarEvent userCalendarEvent, User user, List<CalendarResourceGroup> allowedGroups,
                                      @Nullable CalendarResourceCheckEventExclusion eventExclusion) throws CalendarResourceGroupNotAllowedException,
            CalendarResourcePermissionException, CalendarResourceNotFoundException, CalendarResourceOccupiedException,
            CalendarResourceInactiveException;

    /**
     * Deactivation marks the resource inactive rather than deleting it, and an inactive resource
     * is rejected during event validation.
     */
    void deactivateCalendarResource(Long id);

    boolean hasAccessToViewResource(User user, Long resourceId);

    List<CalendarResource> getCalendarResourcesForUser(User user);

}
