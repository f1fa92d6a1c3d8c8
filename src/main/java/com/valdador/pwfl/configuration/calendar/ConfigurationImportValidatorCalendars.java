/*
 * Checks, before calendars are imported, that each owner and each share user or group named by a
 * selected calendar is itself selected for transfer in the same configuration. validate builds two
 * name sets, one from the selected users and one from the selected groups. It then passes them,
 * together with a shared error list, to four per-type checks for user, view, process and external
 * calendars, and each check appends one error per missing name. Nothing is thrown or cut short:
 * all problems are collected and returned together, and an empty list means none were found.
 */
package com.valdador.pwfl.configuration.calendar;

import com.valdador.pwfl.configuration.ConfigurationElementTransferValidator;
import com.valdador.pwfl.configuration.dto.ConfigurationDtoRoot;
import com.valdador.pwfl.configuration.dto.calendar.ConfigurationDtoCalendarShare;
import com.valdador.pwfl.configuration.dto.calendar.ConfigurationDtoCalendarsContainer;
import com.valdador.pwfl.configuration.dto.calendar.externalcalendar.ConfigurationDtoExternalCalendar;
import com.valdador.pwfl.configuration.dto.calendar.processcalendar.ConfigurationDtoProcessCalendar;
import com.valdador.pwfl.configuration.dto.calendar.usercalendar.ConfigurationDtoUserCalendar;
import com.valdador.pwfl.configuration.dto.calendar.viewcalendar.ConfigurationDtoViewCalendar;
import com.valdador.pwfl.configuration.dto.user.ConfigurationDtoGroup;
import com.valdador.pwfl.configuration.dto.user.ConfigurationDtoUser;
import com.valdador.pwfl.configuration.validators.ConfigurationElementTransferValidatorResult;
import com.valdador.pwfl.configuration.validators.ConfigurationTransferValidationErrorType;
import com.valdador.pwfl.i18n.MessageHelper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Results are returned rather than thrown, so one run reports every unresolved reference at once.
 * Each result is built with ConfigurationElementTransferValidatorResult.error and the OTHER type.
 */
public class ConfigurationImportValidatorCalendars implements ConfigurationElementTransferValidator {

    @Override
    public List<ConfigurationElementTransferValidatorResult> validate(ConfigurationDtoRoot config) {
        List<ConfigurationElementTransferValidatorResult> errors = new ArrayList<>();
        ConfigurationDtoCalendarsContainer calendars = config.getCalendars();
        // A null container, or one whose metadata is not selected, yields an empty list, so
        // unselected calendars never block a transfer. getMetadata is dereferenced directly and
        // must be non-null whenever the container is.
        if (calendars == null || !calendars.getMetadata().isSelected()) {
            return errors;
        }

        // Only users selected in this configuration count, not users already in the target system,
        // and matching uses exact String equality. Example: users alice (selected) and bob (not
        // selected) give the set {alice}, so a calendar owned by bob is reported even if bob
        // exists where the import runs. With no users section the set is empty, and every non-null
        // owner or share user is reported.
        Set<String> selectedUsers = (config.getUsers() == null)
                ? new HashSet<>()
                : config.getUsers().getOnlySelectedElements().stream().map(ConfigurationDtoUser::getUserName).collect(Collectors.toSet());
        // Groups are collected the same way, by name. A null groups section makes every non-null
        // share group an error.
        Set<String> selectedGroups = (config.getGroups() == null)
                ? new HashSet<>()
                : config.getGroups().getOnlySelectedElements().stream().map(ConfigurationDtoGroup::getName).collect(Collectors.toSet());

        // User calendars
        validateUserCalendars(calendars, selectedUsers, selectedGroups, errors);
        // View calendars
        validateViewCalendars(calendars, selectedUsers, selectedGroups, errors);
        // Process calendars
        validateProcessCalendars(calendars, selectedUsers, selectedGroups, errors);
        // External calendars
        validateExternalCalendars(calendars, selectedUsers, selectedGroups, errors);

        // Errors appear in the order of the calls above: user, view, process, then external
        // calendars. Within each calendar, the owner check comes before its shares.
        return errors;
    }

    /**
     * A null user-calendar section is skipped. Otherwise only the selected user calendars are
     * checked, so an unselected calendar with a missing owner adds nothing.
     */
    private void validateUserCalendars(ConfigurationDtoCalendarsContainer calendars,
                                       Set<String> selectedUsers,
                                       Set<String> selectedGroups,
                                       List<ConfigurationElementTransferValidatorResult> errors) {
        if (calendars.getUserCalendars() == null) {
            return;
        }
        for (ConfigurationDtoUserCalendar userCalendar : calendars.getUserCalendars().getOnlySelectedElements()) {
            // A null owner is not reported here. A non-null owner absent from the selected users
            // adds one error, whose message takes the owner and then the calendar name.
            if (userCalendar.getOwner() != null && !selectedUsers.contains(userCalendar.getOwner())) {
                String msg = MessageHelper.getMessage("CONFIG_TRANSFER_VALIDATOR_CALENDARS_USERCAL_OWNER_NOT_EXIST", userCalendar.getOwner(), userCalendar.getName());
                errors.add(ConfigurationElementTransferValidatorResult.error(ConfigurationTransferValidationErrorType.OTHER, msg));
            }
            // Every share in the list is checked, with no selection filter on shares. getShares is
            // dereferenced directly and must be non-null for each selected calendar.
            for (ConfigurationDtoCalendarShare share : userCalendar.getShares().getList()) {
                if (share.getUser() != null && !selectedUsers.contains(share.getUser())) {
                    String msg = MessageHelper.getMessage("CONFIG_TRANSFER_VALIDATOR_CALENDARS_USERCAL_SHARE_USER_NOT_EXIST", share.getUser(), userCalendar.getName());
                    errors.add(ConfigurationElementTransferValidatorResult.error(ConfigurationTransferValidationErrorType.OTHER, msg));
                }
                // The user and group checks are independent. A share naming an unselected user and
                // an unselected group adds two errors, and a calendar with a missing owner plus
                // two such shares adds five.
                if (share.getGroup() != null && !selectedGroups.contains(share.getGroup())) {
                    String msg = MessageHelper.getMessage("CONFIG_TRANSFER_VALIDATOR_CALENDARS_USERCAL_SHARE_GROUP_NOT_EXIST", share.getGroup(), userCalendar.getName());
                    errors.add(ConfigurationElementTransferValidatorResult.error(ConfigurationTransferValidationErrorType.OTHER, msg));
                }
            }
        }
    }

    /**
     * View calendars get the same owner and share checks as user calendars. Only the message keys
     * differ, and each error names the view calendar.
     */
    private void validateViewCalendars(ConfigurationDtoCalendarsContainer calendars,
                                       Set<String> selectedUsers,
                                       Set<String> selectedGroups,
                                       List<ConfigurationElementTransferValidatorResult> errors) {
        if (calendars.getViewCalendars() == null) {
            return;
        }
        for (ConfigurationDtoViewCalendar viewCalendar : calendars.getViewCalendars().getOnlySelectedElements()) {
            if (viewCalendar.getOwner() != null && !selectedUsers.contains(viewCalendar.getOwner())) {
                String msg = MessageHelper.getMessage("CONFIG_TRANSFER_VALIDATOR_CALENDARS_VIEWCAL_OWNER_NOT_EXIST", viewCalendar.getOwner(), viewCalendar.getName());
                errors.add(ConfigurationElementTransferValidatorResult.error(ConfigurationTransferValidationErrorType.OTHER, msg));
            }
            for (ConfigurationDtoCalendarShare share : viewCalendar.getShares().getList()) {
                if (share.getUser() != null && !selectedUsers.contains(share.getUser())) {
                    String msg = MessageHelper.getMessage("CONFIG_TRANSFER_VALIDATOR_CALENDARS_VIEWCAL_SHARE_USER_NOT_EXIST", share.getUser(), viewCalendar.getName());
                    errors.add(ConfigurationElementTransferValidatorResult.error(ConfigurationTransferValidationErrorType.OTHER, msg));
                }
                if (share.getGroup() != null && !selectedGroups.contains(share.getGroup())) {
                    String msg = MessageHelper.getMessage("CONFIG_TRANSFER_VALIDATOR_CALENDARS_VIEWCAL_SHARE_GROUP_NOT_EXIST", share.getGroup(), viewCalendar.getName());
                    errors.add(ConfigurationElementTransferValidatorResult.error(ConfigurationTransferValidationErrorType.OTHER, msg));
                }
            }
        }
    }

    /**
     * Process calendars follow the same pattern with their own message keys, again skipping a null
     * section and unselected elements.
     */
    private void validateProcessCalendars(ConfigurationDtoCalendarsContainer calendars,
                                          Set<String> selectedUsers,
                                          Set<String> selectedGroups,
                                          List<ConfigurationElementTransferValidatorResult> errors) {
        if (calendars.getProcessCalendars() == null) {
            return;
        }
        for (ConfigurationDtoProcessCalendar processCalendar : calendars.getProcessCalendars().getOnlySelectedElements()) {
            if (processCalendar.getOwner() != null && !selectedUsers.contains(processCalendar.getOwner())) {
                String msg = MessageHelper.getMessage("CONFIG_TRANSFER_VALIDATOR_CALENDARS_PROCCAL_OWNER_NOT_EXIST", processCalendar.getOwner(), processCalendar.getName());
                errors.add(ConfigurationElementTransferValidatorResult.error(ConfigurationTransferValidationErrorType.OTHER, msg));
            }
            for (ConfigurationDtoCalendarShare share : processCalendar.getShares().getList()) {
                if (share.getUser() != null && !selectedUsers.contains(share.getUser())) {
                    String msg = MessageHelper.getMessage("CONFIG_TRANSFER_VALIDATOR_CALENDARS_PROCCAL_SHARE_USER_NOT_EXIST", share.getUser(), processCalendar.getName());
                    errors.add(ConfigurationElementTransferValidatorResult.error(ConfigurationTransferValidationErrorType.OTHER, msg));
                }
                if (share.getGroup() != null && !selectedGroups.contains(share.getGroup())) {
                    String msg = MessageHelper.getMessage("CONFIG_TRANSFER_VALIDATOR_CALENDARS_PROCCAL_SHARE_GROUP_NOT_EXIST", share.getGroup(), processCalendar.getName());
                    errors.add(ConfigurationElementTransferValidatorResult.error(ConfigurationTransferValidationErrorType.OTHER, msg));
                }
            }
        }
    }

    /**
     * External calendars are checked last under the same rules, so their errors end the list
     * returned by validate.
     */
    private void validateExternalCalendars(ConfigurationDtoCalendarsContainer calendars,
                                           Set<String> selectedUsers,
                                           Set<String> selectedGroups,
                                           List<ConfigurationElementTransferValidatorResult> errors) {
        if (calendars.getExternalCalendars() == null) {
            return;
        }
        for (ConfigurationDtoExternalCalendar externalCalendar : calendars.getExternalCalendars().getOnlySelectedElements()) {
            if (externalCalendar.getOwner() != null && !selectedUsers.contains(externalCalendar.getOwner())) {
                String msg = MessageHelper.getMessage("CONFIG_TRANSFER_VALIDATOR_CALENDARS_EXTCAL_OWNER_NOT_EXIST", externalCalendar.getOwner(), externalCalendar.getName());
                errors.add(ConfigurationElementTransferValidatorResult.error(ConfigurationTransferValidationErrorType.OTHER, msg));
            }
            for (ConfigurationDtoCalendarShare share : externalCalendar.getShares().getList()) {
                if (share.getUser() != null && !selectedUsers.contains(share.getUser())) {
                    String msg = MessageHelper.getMessage("CONFIG_TRANSFER_VALIDATOR_CALENDARS_EXTCAL_SHARE_USER_NOT_EXIST", share.getUser(), externalCalendar.getName());
                    errors.add(ConfigurationElementTransferValidatorResult.error(ConfigurationTransferValidationErrorType.OTHER, msg));
                }
                if (share.getGroup() != null && !selectedGroups.contains(share.getGroup())) {
                    String msg = MessageHelper.getMessage("CONFIG_TRANSFER_VALIDATOR_CALENDARS_EXTCAL_SHARE_GROUP_NOT_EXIST", share.getGroup(), externalCalendar.getName());
                    // Each error is appended in place to the shared list passed from validate,
                    // which is why these helpers return nothing.
                    errors.add(ConfigurationElementTransferValidatorResult.error(ConfigurationTransferValidationErrorType.OTHER, msg));
                }
            }
        }
    }
}
