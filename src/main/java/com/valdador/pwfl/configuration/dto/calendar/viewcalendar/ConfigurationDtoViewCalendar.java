/*
 * Extends the calendar base with a view string and with name and description templates, including
 * day, week and month forms. It also adds start and end variable ids, a boxed duration in minutes
 * and an all-day flag that defaults to false.
 */
package com.valdador.pwfl.configuration.dto.calendar.viewcalendar;

import com.valdador.pwfl.configuration.dto.calendar.ConfigurationDtoCalendar;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Configuration transfer node: view calendar.
 */
@Getter
@Setter
@NoArgsConstructor
public class ConfigurationDtoViewCalendar extends ConfigurationDtoCalendar {

    private String view;
    private String nameTemplate;
    private String nameTemplateDay;
    private String nameTemplateWeek;
    private String nameTemplateMonth;
    private String descriptionTemplate;
    private String variableIdStartDateTime;
    private String variableIdEndDateTime;
    private Long durationMinutes;
    private boolean allDay;
}
