/*
 * Calendar subclass that always reports CalendarType.USER and carries a list of resource group ids
 * and an access level. Both fields are filled after construction, through their setters or the
 * inherited builder, and the object itself is built from either an id or a share link id.
 */
package com.valdador.pwfl.calendar;

import com.valdador.pwfl.calendar.user.UserCalendarAccessLevel;

import java.util.List;

import lombok.Setter;
import lombok.experimental.SuperBuilder;

@SuperBuilder
public final class UserCalendar extends Calendar {

    @Setter
    private List<Long> resourceGroupsIds;
    @Setter
    private UserCalendarAccessLevel accessLevel;

    @Override
    public CalendarType getCalendarType() {
        return CalendarType.USER;
    }

    public UserCalendar(Long id) {
        super(id);
    }

    public UserCalendar(String shareLinkId) {
        super(shareLinkId);
    }

    public List<Long> getResourceGroupsIds() {
        return this.resourceGroupsIds;
    }

    public UserCalendarAccessLevel getAccessLevel() {
        return this.accessLevel;
    }
}
