/*
 * Converts stored external calendar entities into configuration-export DTOs, replacing the owner
 * and each share's user and group with their user name or group name. The list overload sends
 * every entity through the single-entity overload, which copies the plain fields first and then
 * appends one share DTO per share.
 */
package com.valdador.pwfl.configuration.calendar.externalcalendar;

import com.valdador.pwfl.calendar.external.ExternalCalendarEntity;
import com.valdador.pwfl.calendar.external.ExternalCalendarShareEntity;
import com.valdador.pwfl.configuration.dto.calendar.ConfigurationDtoCalendarShare;
import com.valdador.pwfl.configuration.dto.calendar.externalcalendar.ConfigurationDtoExternalCalendar;

import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;

public class ConfigurationDtoExternalCalendarConverter {

    public static List<ConfigurationDtoExternalCalendar> convertToDto(List<ExternalCalendarEntity> calendars) {
        return calendars.stream().map(calendar -> convertToDto(calendar)).collect(Collectors.toList());
    }

    public static ConfigurationDtoExternalCalendar convertToDto(ExternalCalendarEntity calendar) {
        ConfigurationDtoExternalCalendar dto = new ConfigurationDtoExternalCalendar();
        dto.setName(calendar.getName());
        // A calendar without an owner exports a null owner name instead of failing here.
        dto.setOwner(calendar.getOwner() != null ? calendar.getOwner().getUserName() : null);
        dto.setUrl(calendar.getUrl());
        dto.setSyncIntervalMinutes(calendar.getSyncIntervalMinutes());
        dto.setColor(calendar.getColor());

        // A null or empty share collection is skipped, leaving the DTO's share list as the DTO
        // created it; otherwise the loop appends to whatever list getShares().getList() returns.
        if (CollectionUtils.isNotEmpty(calendar.getShares())) {
            for (ExternalCalendarShareEntity share : calendar.getShares()) {
                ConfigurationDtoCalendarShare shareDto = new ConfigurationDtoCalendarShare();
                // A share may hold a user, a group or both; whichever side is null stays null in
                // the DTO.
                shareDto.setUser(share.getUser() != null ? share.getUser().getUserName() : null);
                shareDto.setGroup(share.getGroup() != null ? share.getGroup().getName() : null);
                dto.getShares().getList().add(shareDto);
            }
        }
        return dto;
    }
}
