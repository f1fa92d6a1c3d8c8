package com.valdador.pwfl.configuration.calendar;

import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserGroup;
import com.valdador.pwfl.configuration.dto.calendar.ConfigurationDtoCalendarShare;

import java.util.List;
import java.util.Optional;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;

@Slf4j
public abstract class AbstractCalendarImportStrategy {

    /**
     * Find a single user by user name in a list of available users.
     */
    protected static Optional<User> findUser(List<User> allUsersInBase, String userName) {
        // Blank or null names match nothing, so the stream is skipped and no user is compared
        // against an empty name.
        if (StringUtils.isBlank(userName)) {
            return Optional.empty();
        }
        // Matching is exact and case-sensitive, and when several users share the name the first in
        // list order wins.
        return allUsersInBase.stream()
                .filter(user -> user.getUserName().equals(userName))
                .findFirst();
    }

    /**
     * Find a single group by group name in a list of available groups.
     */
    protected static Optional<UserGroup> findGroup(List<UserGroup> allGroupsInBase, String groupName) {
        // Blank or null names short-circuit to empty before any group name is compared.
        if (StringUtils.isBlank(groupName)) {
            return Optional.empty();
        }
        return allGroupsInBase.stream()
                .filter(group -> group.getName().equals(groupName))
                .findFirst();
    }

    /**
     * Validate that a calendar owner exists in the system.
     * If owner not found, logs a warning and returns false.
     */
    protected boolean validateUserExists(String userName, String calendarName, List<User> allUsersInBase) {
        // The blank check repeats findUser's own guard, so a blank owner is reported the same way
        // as an unknown owner.
        if (StringUtils.isBlank(userName) || findUser(allUsersInBase, userName).isEmpty()) {
            // Only a warning is logged, with no exception, so the caller decides to skip the
            // calendar from the false result.
            log.warn("Calendar '{}' owner '{}' not found in imported users. Calendar skipped.", calendarName, userName);
            return false;
        }
        return true;
    }

    /**
     * Create a calendar share if the user or group is valid and exists.
     */
    protected abstract void createCalendarShareIfValid(Long calendarId,
                                                       ConfigurationDtoCalendarShare share,
                                                       List<User> allUsersInBase,
                                                       List<UserGroup> allGroupsInBase,
                                                       User owner);

    /**
     * Helper method to log successful import with optional additional information.
     */
    protected void logSuccessfulImport(String calendarType, String calendarName, String additionalInfo) {
        // A null additionalInfo prints nothing extra, and a non-null one gets an extra leading
        // space on top of the space already in the pattern.
        log.trace("[CONFIG TRANSFER] {} {} added {}", calendarType, calendarName,
                additionalInfo != null ? " " + additionalInfo : "");
    }

    /**
     * Helper method to log successful update import.
     */
    protected void logSuccessfulUpdateImport(String calendarType, String calendarName, String additionalInfo) {
        log.trace("[CONFIG TRANSFER] {} {} updated {}", calendarType, calendarName,
                additionalInfo != null ? " " + additionalInfo : "");
    }

    /**
     * Helper method to log failed import.
     */
    protected void logFailedImport(String calendarType, String calendarName, Exception e) {
        // The exception is passed after the message arguments, so SLF4J logs its stack trace as
        // well as the message.
        log.error("Failed to import {} '{}': {}", calendarType, calendarName, e.getMessage(), e);
    }
}
