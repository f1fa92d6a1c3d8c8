package com.valdador.pwfl.configuration.calendar.viewcalendar;

import com.valdador.pwfl.calendar.view.ViewCalendarEntity;
import com.valdador.pwfl.calendar.view.ViewCalendarShareEntity;
import com.valdador.pwfl.configuration.dto.calendar.ConfigurationDtoCalendarShare;
import com.valdador.pwfl.configuration.dto.calendar.viewcalendar.ConfigurationDtoViewCalendar;

import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;

/**
 * Converter class for transforming ViewCalendarEntity objects into configuration DTOs.
 * This class handles the conversion from internal entity representations of view calendars
 * to external DTO formats for configuration management.
 */
public class ConfigurationDtoViewCalendarConverter {
    
    /** Separator used to combine view name and username in a single string. */
    public static final String VIEW_NAME_AND_USERNAME_SEPARATOR = "&;";

    /**
     * Converts a list of ViewCalendarEntity objects to ConfigurationDtoViewCalendar objects.
     *
     * @param calendars the entities to convert
     * @return list of converted DTOs
     */
    public static List<ConfigurationDtoViewCalendar> convertToDto(List<ViewCalendarEntity> calendars) {
        // Keeps the input order. A null list throws NullPointerException.
        return calendars.stream().map(ConfigurationDtoViewCalendarConverter::convertToDto)
                .collect(Collectors.toList());
    }

    /**
     * Converts a single ViewCalendarEntity to ConfigurationDtoViewCalendar.
     *
     * @param calendar the entity to convert
     * @return converted DTO
     */
    public static ConfigurationDtoViewCalendar convertToDto(ViewCalendarEntity calendar) {
        ConfigurationDtoViewCalendar dto = new ConfigurationDtoViewCalendar();
        dto.setName(calendar.getName());
        // A calendar without an owner exports a null owner name, not an exception.
        dto.setOwner(calendar.getOwner() != null ?calendar.getOwner().getUserName() : null);
        // The view is written as view name, separator and view owner's user name, e.g. "Tasks" and
        // "admin" give "Tasks&;admin". findView in ViewCalendarImportStrategy splits on the same
        // constant, so both sides must change together. A missing view gives null.
        String viewName = calendar.getView() != null
                ? calendar.getView().getViewName() + VIEW_NAME_AND_USERNAME_SEPARATOR + calendar.getView().getUserName()
                : null;
        dto.setView(viewName);
        dto.setVariableIdStartDateTime(calendar.getVariableIdStartDateTime());
        dto.setVariableIdEndDateTime(calendar.getVariableIdEndDateTime());
        dto.setDurationMinutes(calendar.getDurationMinutes());
        dto.setAllDay(calendar.isAllDay());
        dto.setNameTemplate(calendar.getNameTemplate());
        dto.setNameTemplateMonth(calendar.getNameTemplateMonth());
        dto.setNameTemplateWeek(calendar.getNameTemplateWeek());
        dto.setNameTemplateDay(calendar.getNameTemplateDay());
        dto.setDescriptionTemplate(calendar.getDescriptionTemplate());
        dto.setColor(calendar.getColor());
        // A null or empty share collection leaves the DTO's share list as the DTO created it.
        if (CollectionUtils.isNotEmpty(calendar.getShares())) {
            for (ViewCalendarShareEntity share : calendar.getShares()) {
                ConfigurationDtoCalendarShare shareDto = new ConfigurationDtoCalendarShare();
                // Each share keeps the user name and the group name, and either may be null.
                shareDto.setUser(share.getUser() != null ? share.getUser().getUserName() : null);
                shareDto.setGroup(share.getGroup() != null ? share.getGroup().getName() : null);
                // Appends to the list held by the DTO, so getShares() must return a non-null
                // container.
                dto.getShares().getList().add(shareDto);
            }
        }
        return dto;
    }
}
