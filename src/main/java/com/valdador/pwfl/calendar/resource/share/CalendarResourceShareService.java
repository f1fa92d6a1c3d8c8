/*
 * Defines the share operations offered to callers: listing, reading, creating and deleting shares
 * by id, listing the shares on one resource or resource group, and checking whether a user can
 * reach a resource.
 */
package com.valdador.pwfl.calendar.resource.share;

import com.valdador.pwfl.administration.user.exception.UserNotFoundException;
import com.valdador.pwfl.calendar.resource.exception.CalendarResourceGroupNotFoundException;
import com.valdador.pwfl.calendar.resource.exception.CalendarResourceNotFoundException;
import com.valdador.pwfl.calendar.resource.exception.CalendarResourceShareNotFoundException;
import com.valdador.pwfl.calendar.resource.exception.UserGroupNotFoundException;
import com.valdador.pwfl.support.EditableService;
import com.valdador.pwfl.util.exception.EmptyPropertyException;

import java.util.List;

public interface CalendarResourceShareService extends EditableService<CalendarResourceShareEntity, Long> {

    List<CalendarResourceShare> getCalendarResourceShares();

    CalendarResourceShare getCalendarResourceShare(Long id) throws CalendarResourceShareNotFoundException;

    /**
     * The declared exceptions cover two cases: failed lookups of the referenced user, user group,
     * resource or resource group, and rejected combinations of those fields.
     */
    CalendarResourceShare createCalendarResourceShare(CalendarResourceShare calendarResourceShare) throws EmptyPropertyException,
            IllegalArgumentException, CalendarResourceNotFoundException, CalendarResourceGroupNotFoundException, UserNotFoundException, UserGroupNotFoundException;

    void deleteCalendarResourceShare(Long id) throws CalendarResourceShareNotFoundException;
    
    /**
     * Takes a login name, not a user id. In the implementation, access also comes from shares on
     * the resource's group and that group's ancestor groups.
     */
    boolean hasAccessToResource(String username, Long resourceId);

    List<CalendarResourceShare> getSharesForResource(Long resourceId) throws CalendarResourceNotFoundException;

    List<CalendarResourceShare> getSharesForResourceGroup(Long resourceGroupId) throws CalendarResourceGroupNotFoundException;

}
