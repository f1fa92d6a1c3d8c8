/*
 * Exports every stored calendar set as a configuration DTO, the reverse of the import strategy
 * above. For each set it loads the owner user once. It then turns the set's shares into user or
 * group entries and each calendar id into that calendar's name and type, fetched through the
 * calendar facade as the owner. Names and types are written instead of ids, which is what the
 * import matches calendars on.
 */
package com.valdador.pwfl.configuration.calendar.calendarSet;

import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserService;
import com.valdador.pwfl.calendar.Calendar;
import com.valdador.pwfl.calendar.ExternalCalendar;
import com.valdador.pwfl.calendar.ProcessCalendar;
import com.valdador.pwfl.calendar.UserCalendar;
import com.valdador.pwfl.calendar.ViewCalendar;
import com.valdador.pwfl.calendar.api.CalendarFacade;
import com.valdador.pwfl.calendar.calendarSet.CalendarSetService;
import com.valdador.pwfl.calendar.calendarSet.domain.CalendarId;
import com.valdador.pwfl.calendar.calendarSet.domain.CalendarSet;
import com.valdador.pwfl.calendar.calendarSet.domain.share.CalendarSetShare;
import com.valdador.pwfl.calendar.calendarSet.domain.share.Group;
import com.valdador.pwfl.calendar.calendarSet.share.CalendarSetShareService;
import com.valdador.pwfl.configuration.dto.calendar.ConfigurationDtoCalendarShare;
import com.valdador.pwfl.configuration.dto.calendar.calendarSet.ConfigurationDtoCalendarSet;
import com.valdador.pwfl.configuration.dto.calendar.calendarSet.ConfigurationDtoCalendarSetCalendar;

import java.util.List;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.experimental.FieldDefaults;

import org.springframework.stereotype.Component;

@Component
@AllArgsConstructor
@FieldDefaults(level = AccessLevel.PRIVATE, makeFinal = true)
public class ConfigurationExportCalendarSets {

    CalendarSetService calendarSetService;
    CalendarSetShareService calendarSetShareService;
    UserService userService;
    CalendarFacade calendarFacade;

    /**
     * Covers all sets of all owners. No exception is caught here, so a failure converting any set
     * aborts the whole export.
     */
    public List<ConfigurationDtoCalendarSet> exportCalendarSets() {
        var calendarSets = calendarSetService.getAllCalendarSets();

        return calendarSets.stream()
                .map(this::toDto)
                .toList();
    }

    private ConfigurationDtoCalendarSet toDto(CalendarSet calendarSet) {
        // The owner is fetched once per set and used both to read its shares and to resolve its
        // calendars.
        User owner = userService.getUser(calendarSet.owner().userId());
        List<ConfigurationDtoCalendarShare> shares = calendarSetShareService.getSharesForCalendarSet(calendarSet.id(), owner).stream()
                .map(this::toDto)
                .toList();
        List<ConfigurationDtoCalendarSetCalendar> calendars = calendarSet.calendars().calendars().stream()
                .map(calendarId -> toDto(calendarId, owner))
                .toList();

        ConfigurationDtoCalendarSet dto = new ConfigurationDtoCalendarSet();
        dto.setName(calendarSet.name().name());
        // The owner is exported as the raw user id, the value the import wraps in Owner to find
        // existing sets.
        dto.setOwner(calendarSet.owner().userId());
        // Fills the DTO's own share and calendar lists, so these getters must return non-null
        // lists after construction.
        dto.getShares().getList().addAll(shares);
        dto.getCalendars().getList().addAll(calendars);
        return dto;
    }

    private ConfigurationDtoCalendarShare toDto(CalendarSetShare calendarSetShare) {
        var dto = new ConfigurationDtoCalendarShare();
        // A group target sets only the group, a user target sets only the user, and any other
        // target type yields a DTO with neither.
        if (calendarSetShare.shareTarget() instanceof Group group) {
            dto.setGroup(group.groupId());
        }
        if (calendarSetShare.shareTarget() instanceof com.valdador.pwfl.calendar.calendarSet.domain.share.User user) {
            dto.setUser(user.userId());
        }
        return dto;
    }

    /**
     * Only name and type are exported; the calendar's id is dropped.
     */
    private ConfigurationDtoCalendarSetCalendar toDto(CalendarId calendarId, User user) {
        var calendar = getCalendar(calendarId, user);
        ConfigurationDtoCalendarSetCalendar dto = new ConfigurationDtoCalendarSetCalendar();
        dto.setName(calendar.getName());
        dto.setType(calendar.getCalendarType().name());
        return dto;
    }

    /**
     * Wraps the set's id in the reference type that matches its calendar type and asks the facade
     * for that calendar as the given user. Long.valueOf throws NumberFormatException for a
     * non-numeric id. A type with no case reaches default and throws IllegalStateException.
     */
    private Calendar getCalendar(CalendarId calendarId, User user) {
        Calendar calendar;
        switch (calendarId.calendarType()) {
            case USER:
                calendar = calendarFacade.getCalendarForUser(new UserCalendar(Long.valueOf(calendarId.id())), user);
                break;
            case VIEW:
                calendar = calendarFacade.getCalendarForUser(new ViewCalendar(Long.valueOf(calendarId.id())), user);
                break;
            case PROCESS:
                calendar = calendarFacade.getCalendarForUser(new ProcessCalendar(Long.valueOf(calendarId.id())), user);
                break;
            case EXTERNAL:
                calendar = calendarFacade.getCalendarForUser(new ExternalCalendar(Long.valueOf(calendarId.id())), user);
                break;
            default:
                throw new IllegalStateException("Unexpected value: " + calendarId.calendarType());
        }
        return calendar;
    }
}
