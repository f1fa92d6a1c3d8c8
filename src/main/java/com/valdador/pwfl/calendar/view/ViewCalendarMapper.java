/*
 * Converts view calendars between the persistent entity and the ViewCalendar model in both
 * directions, copying the same scalar fields one by one through builders. The share service uses
 * the entity-to-model direction so its exceptions can carry the calendar.
 */
package com.valdador.pwfl.calendar.view;

import com.talrarex.database.UserSearchViewTable;
import com.valdador.pwfl.calendar.ViewCalendar;

import org.springframework.stereotype.Component;

@Component
public class ViewCalendarMapper {
    /**
     * Copies every field, including the id and the loaded view reference; a null entity fails on
     * the first getter.
     */
    public ViewCalendar toViewCalendar(ViewCalendarEntity entity) {
        return ViewCalendar.builder().id(entity.getId()).name(entity.getName()).owner(entity.getOwner())
            .view(entity.getView()).variableIdStartDateTime(entity.getVariableIdStartDateTime())
            .variableIdEndDateTime(entity.getVariableIdEndDateTime()).durationMinutes(entity.getDurationMinutes())
            .allDay(entity.isAllDay()).shareLinkId(entity.getShareLinkId()).nameTemplate(entity.getNameTemplate())
            .nameTemplateMonth(entity.getNameTemplateMonth()).nameTemplateWeek(entity.getNameTemplateWeek())
            .nameTemplateDay(entity.getNameTemplateDay()).descriptionTemplate(entity.getDescriptionTemplate())
            .color(entity.getColor())
            .build();
    }

    /**
     * Builds a new entity with no id, so saving it creates a row. The view comes from the caller
     * rather than from the model. The name must be non-null because it is trimmed, so " Team "
     * becomes "Team".
     */
    public ViewCalendarEntity toViewCalendarEntity(ViewCalendar viewCalendar, UserSearchViewTable view) {
        return ViewCalendarEntity.builder().name(viewCalendar.getName().trim()).owner(viewCalendar.getOwner())
            .view(view).variableIdStartDateTime(viewCalendar.getVariableIdStartDateTime())
            .variableIdEndDateTime(viewCalendar.getVariableIdEndDateTime())
            .durationMinutes(viewCalendar.getDurationMinutes()).allDay(viewCalendar.isAllDay())
            .shareLinkId(viewCalendar.getShareLinkId()).nameTemplate(viewCalendar.getNameTemplate())
            .nameTemplateMonth(viewCalendar.getNameTemplateMonth())
            .nameTemplateWeek(viewCalendar.getNameTemplateWeek()).nameTemplateDay(viewCalendar.getNameTemplateDay())
            .descriptionTemplate(viewCalendar.getDescriptionTemplate()).color(viewCalendar.getColor())
            .build();
    }
}
