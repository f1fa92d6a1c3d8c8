/*
 * Calendar subclass that always reports CalendarType.VIEW and describes events drawn from a
 * UserSearchViewTable. Its settings are two variable ids naming the start and end date-time, a
 * duration in minutes, an all-day flag, and name templates for general, month, week and day
 * display plus a description template. Like the user calendar, it is constructed from a numeric id
 * or a share link id. The remaining fields are filled through setters or the builder, and the
 * getters return them unchanged.
 */
package com.valdador.pwfl.calendar;

import com.talrarex.database.UserSearchViewTable;

import lombok.Setter;
import lombok.experimental.SuperBuilder;

@SuperBuilder
public final class ViewCalendar extends Calendar {

    private @Setter UserSearchViewTable view;
    private @Setter String variableIdStartDateTime;
    private @Setter String variableIdEndDateTime;
    private @Setter Long durationMinutes;
    private @Setter boolean allDay;
    private @Setter String nameTemplate;
    private @Setter String nameTemplateMonth;
    private @Setter String nameTemplateWeek;
    private @Setter String nameTemplateDay;
    private @Setter String descriptionTemplate;

    @Override
    public CalendarType getCalendarType() {
        return CalendarType.VIEW;
    }

    public ViewCalendar(Long id) {
        super(id);
    }

    public ViewCalendar(String shareLinkId) {
        super(shareLinkId);
    }

    public UserSearchViewTable getView() {
        return this.view;
    }

    public String getVariableIdStartDateTime() {
        return this.variableIdStartDateTime;
    }

    public String getVariableIdEndDateTime() {
        return this.variableIdEndDateTime;
    }

    public Long getDurationMinutes() {
        return this.durationMinutes;
    }

    public boolean isAllDay() {
        return this.allDay;
    }

    public String getNameTemplate() {
        return this.nameTemplate;
    }

    public String getNameTemplateMonth() {
        return this.nameTemplateMonth;
    }

    public String getNameTemplateWeek() {
        return this.nameTemplateWeek;
    }

    public String getNameTemplateDay() {
        return this.nameTemplateDay;
    }

    public String getDescriptionTemplate() {
        return this.descriptionTemplate;
    }
}
