/*
 * Identifies one calendar by numeric id and type; construction fails on a null type or on
 * CalendarType.DEFAULT, so every instance has a concrete non-default type.
 */
package com.valdador.pwfl.calendar.calendarSet.domain;

import com.valdador.pwfl.calendar.CalendarType;
import com.valdador.pwfl.calendar.calendarSet.exception.CalendarTypeNotSupportedException;
import com.valdador.pwfl.support.ParametrizedEmptyPropertyException;

public record CalendarId(long id, CalendarType calendarType) {

    public CalendarId {
        if (calendarType == null) {
            throw new ParametrizedEmptyPropertyException("calendarType");
        }
        if (calendarType == CalendarType.DEFAULT) {
            throw new CalendarTypeNotSupportedException(calendarType);
        }
    }

}
