/*
 * Builds the export list of user calendars by loading every calendar twice, once with shares and
 * once with resource groups. It copies each calendar's resource groups onto the share-loaded copy
 * with the same id, then converts the merged entities to DTOs.
 */
package com.valdador.pwfl.configuration.calendar.usercalendar;

import com.valdador.pwfl.calendar.user.UserCalendarEntity;
import com.valdador.pwfl.calendar.user.api.UserCalendarService;
import com.valdador.pwfl.configuration.dto.calendar.usercalendar.ConfigurationDtoUserCalendar;

import java.util.List;

import lombok.AllArgsConstructor;

import org.springframework.stereotype.Component;

@Component
@AllArgsConstructor
public class ConfigurationExportUserCalendars {

    private final UserCalendarService userCalendarService;

    public List<ConfigurationDtoUserCalendar> exportUserCalendars() {
        // shares and resource groups are fetched separately and merged by calendar id
        List<UserCalendarEntity> calendars = userCalendarService.getAll("shares");
        List<UserCalendarEntity> calendarsWithResourcesGroup = userCalendarService.getAll("resourceGroups");
        for(UserCalendarEntity cal : calendars) {
            // This runs a linear search per calendar. get() throws NoSuchElementException if the
            // second load lacks an id that the first load returned.
            UserCalendarEntity calWithResourcesGroup = calendarsWithResourcesGroup.stream()
                    .filter(calRes -> calRes.getId().equals(cal.getId()))
                    .findFirst().get();
            cal.setResourceGroups(calWithResourcesGroup.getResourceGroups());
        }
        return ConfigurationDtoUserCalendarConverter.convertToDto(calendars);
    }

}
