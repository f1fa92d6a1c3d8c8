/*
 * Calendar of type EXTERNAL that adds a url and a sync interval in minutes, with public accessors
 * for both.
 */
package com.valdador.pwfl.calendar;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.Setter;
import lombok.experimental.SuperBuilder;

@Getter(AccessLevel.PUBLIC)
@Setter(AccessLevel.PUBLIC)
@SuperBuilder
public final class ExternalCalendar extends Calendar {

    private String url;

    /**
     * Boxed, so it may be null when no interval is set.
     */
    private Integer syncIntervalMinutes;

    @Override
    public CalendarType getCalendarType() {
        return CalendarType.EXTERNAL;
    }

    /**
     * Mirrors the parent's two constructors: by numeric id, or by share-link id.
     */
    public ExternalCalendar(final Long id) {
        super(id);
    }

    public ExternalCalendar(final String shareLinkId) {
        super(shareLinkId);
    }

}
