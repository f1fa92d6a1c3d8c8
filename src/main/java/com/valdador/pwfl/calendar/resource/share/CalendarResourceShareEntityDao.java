/*
 * Declares the queries over stored calendar resource shares: the shares reaching a user, the
 * shares on one resource or resource group, and yes/no checks used for access and duplicate tests.
 */
package com.valdador.pwfl.calendar.resource.share;

import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserGroup;
import com.valdador.pwfl.calendar.resource.CalendarResourceEntity;
import com.valdador.pwfl.calendar.resource.group.CalendarResourceGroupEntity;
import com.valdador.pwfl.support.EditableDao;

import java.util.List;

public interface CalendarResourceShareEntityDao extends EditableDao<CalendarResourceShareEntity, Long> {

    List<CalendarResourceShareEntity> getCalendarResourceSharesForUser(User user);

    boolean doesShareExist(User user, CalendarResourceEntity resource);

    boolean doesShareExist(User user, CalendarResourceGroupEntity resourceGroup);

    List<CalendarResourceShareEntity> getCalendarResourceSharesForResource(CalendarResourceEntity resource);

    List<CalendarResourceShareEntity> getCalendarResourceSharesForResourceGroup(CalendarResourceGroupEntity resourceGroup);

    /**
     * In the implementation each non-null argument narrows the match and null arguments are not
     * filtered on.
     */
    boolean existsByResourceUserAndGroup(CalendarResourceEntity resource, CalendarResourceGroupEntity resourceGroup, User user, UserGroup group);

}
