/*
 * Holds the calendars of a set and rejects construction when the list is null or has no elements.
 */
package com.valdador.pwfl.calendar.calendarSet.domain;

import com.valdador.pwfl.support.ParametrizedEmptyPropertyException;

import java.util.List;

import org.apache.commons.collections4.CollectionUtils;

public record Calendars(
        List<CalendarId> calendars
) {
    public Calendars {
        // CollectionUtils.isEmpty is true for both null and an empty list.
        if (CollectionUtils.isEmpty(calendars)) {
            throw new ParametrizedEmptyPropertyException("calendars");
        }
    }
}
