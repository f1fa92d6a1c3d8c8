/*
 * Extends the calendar base with a process definition id, name and description templates, start
 * and end variable ids, a duration and day filters. It also holds a list of criteria that starts
 * empty.
 */
package com.valdador.pwfl.configuration.dto.calendar.processcalendar;

import com.valdador.pwfl.configuration.dto.ConfigurationDtoListContainer;
import com.valdador.pwfl.configuration.dto.calendar.ConfigurationDtoCalendar;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Configuration transfer node: process calendar.
 */
@Getter
@Setter
@NoArgsConstructor
public class ConfigurationDtoProcessCalendar extends ConfigurationDtoCalendar {

    private String processDefId;
    private String processCreateType;
    private String nameTemplate;
    private String nameTemplateDay;
    private String nameTemplateWeek;
    private String nameTemplateMonth;
    private String descriptionTemplate;
    private String variableIdStartDateTime;
    private String variableIdEndDateTime;
    private Long durationMinutes;
    /**
     * The all-day and allowed-day flags are primitive and read false until set, while
     * durationMinutes is boxed and reads null.
     */
    private boolean allDay;
    private boolean allowWorkdays;
    private boolean allowSaturdays;
    private boolean allowHolidays;
    private ConfigurationDtoListContainer<ConfigurationDtoProcessCalendarCriteria> criteria = new ConfigurationDtoListContainer<>();
}
