package com.valdador.pwfl.configuration.calendar;

import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserFinder;
import com.valdador.pwfl.administration.user.UserGroup;
import com.valdador.pwfl.administration.user.UserGroupFinder;
import com.valdador.pwfl.configuration.audit.ConfigurationTransferAudit;
import com.valdador.pwfl.configuration.dto.calendar.ConfigurationDtoCalendarsContainer;

import java.util.List;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Slf4j
@Component
@Transactional
@RequiredArgsConstructor
public class ConfigurationImportCalendars {

    /**
     * Spring injects every CalendarImportStrategy bean here, and they run in the order of this
     * list.
     */
    private final List<CalendarImportStrategy> importStrategies;
    private final UserFinder userFinder;
    private final UserGroupFinder userGroupFinder;

    /**
     * Import calendar configuration into the system.
     * Handles all calendar types with a shared users/groups lookup.
     * Runs every import strategy that should execute for the given calendars.
     *
     * @param calendars    calendar container with all types
     * @param importAudit  audit tracking for import operations
     * @param isOverrideMode true for override mode, false for update mode
     */
    public void importConfiguration(ConfigurationDtoCalendarsContainer calendars,
                                    ConfigurationTransferAudit importAudit,
                                    boolean isOverrideMode) {
        // getMetadata() must not be null for a non-null container, or this check throws before any
        // import starts.
        if (calendars == null || !calendars.getMetadata().isSelected()) {
            log.trace("No calendars selected for import or calendars container is null");
            return;
        }

        log.trace("Starting calendar configuration import");

        // Get users and groups once for all calendar types
        List<User> allUsersInBase = userFinder.getAll();
        // Users and groups are read once, before any strategy runs, so entities created during
        // this import are not in these lists.
        List<UserGroup> allGroupsInBase = userGroupFinder.getAll();

        // Execute each import strategy
        for (CalendarImportStrategy strategy : importStrategies) {
            // A strategy that declines is skipped without a log line, and the loop moves on to the
            // next one.
            if (strategy.shouldExecute(calendars)) {
                try {
                    log.trace("Executing import strategy: {}", strategy.getClass().getSimpleName());
                    strategy.importCalendars(calendars, allUsersInBase, allGroupsInBase, importAudit, isOverrideMode);
                } catch (Exception e) {
                    log.error("Failed to execute import strategy {}: {}",
                            strategy.getClass().getSimpleName(), e.getMessage(), e);
                    // Rethrowing stops the remaining strategies and lets the transaction roll
                    // back; the log call only adds the name of the strategy that failed.
                    throw e;
                }
            }
        }

        log.trace("Calendar configuration import completed");
    }

}
