/*
 * Lets a service report the CalendarType it handles.
 */
package com.valdador.pwfl.calendar.api;

import com.valdador.pwfl.calendar.CalendarType;

interface CalendarTypeProvider
{
    CalendarType calendarType();
}
