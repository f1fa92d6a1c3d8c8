/*
 * Data access contract for resource groups that adds a check for children and a sibling name check
 * to the generic editable operations.
 */
package com.valdador.pwfl.calendar.resource.group;

import com.valdador.pwfl.support.EditableDao;

import javax.annotation.Nullable;

public interface CalendarResourceGroupEntityDao extends EditableDao<CalendarResourceGroupEntity, Long> {
    boolean existsAnyChildEntity(CalendarResourceGroupEntity resourceGroup);

    boolean existsResourceGroupWithSameNameAndParentGroup(String resourceGroupName, @Nullable Long parentResourceGroupId, @Nullable Long resourceGroupId);
}
