/*
 * Converts user calendar entities into export DTOs, copying name and color and flattening owner,
 * resource groups and shares into plain names. The list overload maps each entity through the
 * single-entity overload, keeping the input order.
 */
package com.valdador.pwfl.configuration.calendar.usercalendar;

import com.valdador.pwfl.calendar.user.UserCalendarEntity;
import com.valdador.pwfl.calendar.user.UserCalendarShareEntity;
import com.valdador.pwfl.configuration.dto.calendar.ConfigurationDtoCalendarShare;
import com.valdador.pwfl.configuration.dto.calendar.usercalendar.ConfigurationDtoUserCalendar;

import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;

public class ConfigurationDtoUserCalendarConverter {

    public static List<ConfigurationDtoUserCalendar> convertToDto(List<UserCalendarEntity> calendars) {
        return calendars.stream()
                .map(calendar -> convertToDto(calendar))
                .collect(Collectors.toList());
    }

    public static ConfigurationDtoUserCalendar convertToDto(UserCalendarEntity calendar) {
        ConfigurationDtoUserCalendar dto = new ConfigurationDtoUserCalendar();
        dto.setName(calendar.getName());
        // A calendar without an owner exports a null owner name instead of failing.
        dto.setOwner(calendar.getOwner() != null ? calendar.getOwner().getUserName() : null);
        dto.setColor(calendar.getColor());

        // Null resource groups export as an empty list, so the DTO never holds null here.
        List<String> groupNames = calendar.getResourceGroups() != null
                ? calendar.getResourceGroups().stream()
                    .map(group -> group.getName())
                    .collect(Collectors.toList())
                : List.of();

        dto.setResourceGroups(groupNames);

        if(CollectionUtils.isNotEmpty(calendar.getShares())) {
            for (UserCalendarShareEntity share : calendar.getShares()) {
                ConfigurationDtoCalendarShare shareDto = new ConfigurationDtoCalendarShare();
                shareDto.setUser(share.getUser() != null ? share.getUser().getUserName() : null);
                shareDto.setGroup(share.getGroup() != null ? share.getGroup().getName() : null);
                shareDto.setPermissionLevel(share.getPermissionLevel() != null ? share.getPermissionLevel().name() : null);

                // Each share is appended to the DTO's own share container. The permission level is
                // exported by enum constant name, which the importer reads back with valueOf.
                dto.getShares().getList().add(shareDto);
            }
        }

        return dto;
    }
}
