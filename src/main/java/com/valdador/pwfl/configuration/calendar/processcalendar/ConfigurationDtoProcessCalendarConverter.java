/*
 * Converts stored process calendar entities into configuration-export DTOs. Scalar fields are
 * copied, the owner becomes its user name, and enum fields become their constant names. Then one
 * share DTO is appended per share and one criteria DTO per criterion. The list overload maps every
 * entity through the single-entity overload.
 */
package com.valdador.pwfl.configuration.calendar.processcalendar;

import com.valdador.pwfl.calendar.process.ProcessCalendarCriteriaEntity;
import com.valdador.pwfl.calendar.process.ProcessCalendarEntity;
import com.valdador.pwfl.calendar.process.ProcessCalendarShareEntity;
import com.valdador.pwfl.configuration.dto.calendar.ConfigurationDtoCalendarShare;
import com.valdador.pwfl.configuration.dto.calendar.processcalendar.ConfigurationDtoProcessCalendar;
import com.valdador.pwfl.configuration.dto.calendar.processcalendar.ConfigurationDtoProcessCalendarCriteria;

import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;

public class ConfigurationDtoProcessCalendarConverter {

    public static List<ConfigurationDtoProcessCalendar> convertToDto(List<ProcessCalendarEntity> calendars) {
        return calendars.stream().map(calendar -> convertToDto(calendar)).collect(Collectors.toList());
    }

    public static ConfigurationDtoProcessCalendar convertToDto(ProcessCalendarEntity calendar) {
        ConfigurationDtoProcessCalendar dto = new ConfigurationDtoProcessCalendar();
        dto.setName(calendar.getName());
        // A missing owner exports as a null name rather than throwing.
        dto.setOwner(calendar.getOwner() != null ? calendar.getOwner().getUserName() : null);
        dto.setProcessDefId(calendar.getProcessDefId());
        dto.setVariableIdStartDateTime(calendar.getVariableIdStartDateTime());
        dto.setVariableIdEndDateTime(calendar.getVariableIdEndDateTime());
        dto.setDurationMinutes(calendar.getDurationMinutes());
        // The boolean flags are read through their is-getters and copied without change.
        dto.setAllDay(calendar.isAllDay());
        dto.setNameTemplate(calendar.getNameTemplate());
        dto.setNameTemplateMonth(calendar.getNameTemplateMonth());
        dto.setNameTemplateWeek(calendar.getNameTemplateWeek());
        dto.setNameTemplateDay(calendar.getNameTemplateDay());
        dto.setDescriptionTemplate(calendar.getDescriptionTemplate());
        dto.setAllowWorkdays(calendar.isAllowWorkdays());
        dto.setAllowSaturdays(calendar.isAllowSaturdays());
        dto.setAllowHolidays(calendar.isAllowHolidays());
        // The enum is written as name(), which is the constant's exact identifier, so an import
        // must parse it with the same spelling; a null type stays null.
        dto.setProcessCreateType(calendar.getProcessCreateType() != null ? calendar.getProcessCreateType().name() : null);
        dto.setColor(calendar.getColor());

        // Shares become user-name and group-name pairs, with null on whichever side the share
        // lacks; a null or empty collection adds nothing.
        if (CollectionUtils.isNotEmpty(calendar.getShares())) {
            for (ProcessCalendarShareEntity share : calendar.getShares()) {
                ConfigurationDtoCalendarShare shareDto = new ConfigurationDtoCalendarShare();
                shareDto.setUser(share.getUser() != null ? share.getUser().getUserName() : null);
                shareDto.setGroup(share.getGroup() != null ? share.getGroup().getName() : null);
                dto.getShares().getList().add(shareDto);
            }
        }

        // Each criterion keeps its variable id and value as they are, while type and operator are
        // written as enum constant names; a null enum gives null rather than an exception.
        if (CollectionUtils.isNotEmpty(calendar.getCriteria())) {
            for (ProcessCalendarCriteriaEntity criteriaEntity : calendar.getCriteria()) {
                ConfigurationDtoProcessCalendarCriteria cDto = new ConfigurationDtoProcessCalendarCriteria();
                cDto.setType(criteriaEntity.getType() != null ? criteriaEntity.getType().name() : null);
                cDto.setVariableId(criteriaEntity.getVariableId());
                cDto.setOperator(criteriaEntity.getOperator() != null ? criteriaEntity.getOperator().name() : null);
                cDto.setValue(criteriaEntity.getValue());
                // Criteria are appended in the entity collection's iteration order.
                dto.getCriteria().getList().add(cDto);
            }
        }

        return dto;
    }
}
