package com.valdador.pwfl.configuration.calendar;

import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserGroup;
import com.valdador.pwfl.configuration.audit.ConfigurationTransferAudit;
import com.valdador.pwfl.configuration.dto.calendar.ConfigurationDtoCalendarsContainer;

import java.util.List;

/**
 * Strategy interface for calendar import operations.
 * Allows different import strategies based on calendar types and import mode.
 */
public interface CalendarImportStrategy {

    /**
     * Import calendars based on the specific strategy implementation.
     *
     * @param calendars      calendar container with all types
     * @param allUsersInBase list of all users available in the system
     * @param allGroupsInBase list of all groups available in the system
     * @param importAudit    audit tracking for import operations
     * @param isOverrideMode true for override mode, false for update mode
     */
    void importCalendars(ConfigurationDtoCalendarsContainer calendars,
                         List<User> allUsersInBase,
                         List<UserGroup> allGroupsInBase,
                         ConfigurationTransferAudit importAudit,
                         boolean isOverrideMode);

    /**
     * Determine if this strategy should be applied based on the input containers.
     *
     * @param calendars calendar container
     * @return true if this strategy should handle the import
     */
    boolean shouldExecute(ConfigurationDtoCalendarsContainer calendars);
}
