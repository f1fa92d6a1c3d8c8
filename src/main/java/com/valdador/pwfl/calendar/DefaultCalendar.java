/*
 * Calendar of type DEFAULT, created for a given owner or from a share-link id.
 */
package com.valdador.pwfl.calendar;

import com.valdador.pwfl.administration.user.User;

import lombok.experimental.SuperBuilder;

@SuperBuilder
public final class DefaultCalendar extends Calendar {

    public DefaultCalendar(User user) {
        // The cast picks the parent's Long constructor, since a bare null would match both the
        // Long and the String constructors. The owner is set afterwards.
        super((Long) null);
        this.setOwner(user);
    }

    @Override
    public CalendarType getCalendarType() {
        return CalendarType.DEFAULT;
    }

    public DefaultCalendar(final String shareLinkId) {
        super(shareLinkId);
    }

}
