/*
 * Persistence contract for calendar resource entities, adding a duplicate-name check within a
 * group and an in-use check.
 */
package com.valdador.pwfl.calendar.resource;

import com.valdador.pwfl.support.EditableDao;

import javax.annotation.Nullable;

public interface CalendarResourceEntityDao extends EditableDao<CalendarResourceEntity, Long> {

    boolean existsResourceWithSameNameAndGroup(String name, Long groupId, @Nullable Long idToOmit);

	boolean isResourceUsedByEventOrProcessReservation(long id);
}
