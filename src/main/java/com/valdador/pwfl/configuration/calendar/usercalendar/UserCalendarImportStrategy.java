/*
 * Imports the selected user calendars from a configuration transfer, creating missing ones and, in
 * override mode, updating existing ones. A calendar counts as existing when its owner and name
 * match a calendar loaded once at the start of the import. Updates overwrite color and resource
 * groups, then delete the current shares before recreating them from the DTO. New calendars are
 * created first so their shares can use the returned id. Resource groups are resolved from names
 * to ids, and each imported or updated calendar is recorded in the audit and logged.
 */
package com.valdador.pwfl.configuration.calendar.usercalendar;

import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserGroup;
import com.valdador.pwfl.calendar.UserCalendar;
import com.valdador.pwfl.calendar.resource.group.CalendarResourceGroup;
import com.valdador.pwfl.calendar.resource.group.CalendarResourceGroupService;
import com.valdador.pwfl.calendar.user.UserCalendarEntity;
import com.valdador.pwfl.calendar.user.UserCalendarMapper;
import com.valdador.pwfl.calendar.user.UserCalendarShareEntity;
import com.valdador.pwfl.calendar.user.UserCalendarSharePermissionLevel;
import com.valdador.pwfl.calendar.user.api.UserCalendarService;
import com.valdador.pwfl.calendar.user.api.UserCalendarShareService;
import com.valdador.pwfl.configuration.audit.ConfigurationTransferAudit;
import com.valdador.pwfl.configuration.calendar.AbstractCalendarImportStrategy;
import com.valdador.pwfl.configuration.calendar.CalendarImportStrategy;
import com.valdador.pwfl.configuration.dto.calendar.ConfigurationDtoCalendarShare;
import com.valdador.pwfl.configuration.dto.calendar.ConfigurationDtoCalendarsContainer;
import com.valdador.pwfl.configuration.dto.calendar.usercalendar.ConfigurationDtoUserCalendar;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;

@Slf4j
@Component
@AllArgsConstructor
public class UserCalendarImportStrategy extends AbstractCalendarImportStrategy implements CalendarImportStrategy {

    private final UserCalendarService userCalendarService;
    private final UserCalendarShareService userCalendarShareService;
    private final CalendarResourceGroupService calendarResourceGroupService;
    private final UserCalendarMapper userCalendarMapper;

    @Override
    public boolean shouldExecute(ConfigurationDtoCalendarsContainer calendars) {
        // Runs only when the container has a user-calendar section and its metadata marks that
        // section as selected.
        return calendars.getUserCalendars() != null && calendars.getUserCalendars().getMetadata().isSelected();
    }

    @Override
    public void importCalendars(ConfigurationDtoCalendarsContainer calendars, List<User> allUsersInBase, List<UserGroup> allGroupsInBase, ConfigurationTransferAudit importAudit, boolean isOverrideMode) {
        List<ConfigurationDtoUserCalendar> selectedUserCalendars = calendars.getUserCalendars().getOnlySelectedElements();
        if (CollectionUtils.isEmpty(selectedUserCalendars)) {
            return;
        }

        // This list is loaded once and never refreshed, so calendars created later in this loop
        // are not seen by the matching below.
        List<UserCalendarEntity> userCalendars = userCalendarService.getAll();

        for (ConfigurationDtoUserCalendar dto : selectedUserCalendars) {

            if (!validateUserExists(dto.getOwner(), dto.getName(), allUsersInBase)) {
                continue;
            }

            // The Optional from the inherited findUser becomes an IllegalArgumentException when it
            // is empty, which aborts the whole import.
            User owner = findUser(allUsersInBase, dto.getOwner())
                .orElseThrow(() -> new IllegalArgumentException("User " + dto.getOwner() + " not exist in imported users"));

            // Matching needs owner equality and an exact, case-sensitive name match.
            Optional<UserCalendarEntity> userCalendarInBase = userCalendars.stream()
                    .filter(userCalendar -> userCalendar.getOwner().equals(owner)
                            && userCalendar.getName().equals(dto.getName()))
                    .findFirst();

            // Without override mode, an existing calendar is left untouched and is not added to
            // the audit.
            if(userCalendarInBase.isPresent()) {
                if(isOverrideMode) {
                    UserCalendarEntity existingUserCalendar = userCalendarInBase.get();

                    updateUserCalendarEntity(existingUserCalendar, dto);
                    // Old shares are deleted before the new ones are created, so the calendar ends
                    // up with only the DTO's valid shares rather than a union of old and new.
                    removeUserCalendarSharesForCalendar(existingUserCalendar);
                    createUserCalendarShares(existingUserCalendar.getId(), dto, allUsersInBase, allGroupsInBase);

                    importAudit.addElement(ConfigurationTransferAudit.ElementType.USER_CALENDARS, dto.getName());
                    logSuccessfulUpdateImport("User calendar", dto.getName(), null);
                }
                continue;
            }

            UserCalendar userCalendarToCreate = buildUserCalendar(dto, owner);
            // The calendar must exist before its shares: they are built from this id, and
            // createUserCalendarShareIfValid reloads the entity by it.
            Long id = userCalendarService.createCalendar(userCalendarToCreate).getId();

            createUserCalendarShares(id, dto, allUsersInBase, allGroupsInBase);

            importAudit.addElement(ConfigurationTransferAudit.ElementType.USER_CALENDARS, dto.getName());
            logSuccessfulImport("User calendar", dto.getName(), null);
        }
    }

    private void updateUserCalendarEntity(UserCalendarEntity existingCalendar, ConfigurationDtoUserCalendar importedUserCalendar) {
        // Only color and resource group ids are overwritten on the mapped copy; every other field
        // is whatever the mapper produced from the stored entity.
        UserCalendar userCalendar = userCalendarMapper.toUserCalendar(existingCalendar);
        userCalendar.setColor(importedUserCalendar.getColor());

        // The ids are always set here, even to an empty list, whereas buildUserCalendar sets them
        // only when names are given.
        List<Long> resourceGroupsIds = getAssignedResourceGroupIds(importedUserCalendar.getResourceGroups());
        userCalendar.setResourceGroupsIds(resourceGroupsIds);

        userCalendarService.updateCalendar(existingCalendar.getId(), userCalendar);
    }

    private UserCalendar buildUserCalendar(ConfigurationDtoUserCalendar dto, User owner) {
        UserCalendar.UserCalendarBuilder<?, ?> userCalendarBuilder = UserCalendar.builder()
                .name(dto.getName())
                .owner(owner)
                .color(dto.getColor());

        // A null or empty name list leaves the builder's resource group ids unset.
        if(CollectionUtils.isNotEmpty(dto.getResourceGroups())) {
            userCalendarBuilder.resourceGroupsIds(getAssignedResourceGroupIds(dto.getResourceGroups()));
        }

        return userCalendarBuilder.build();
    }

    /**
     * The output keeps the order of the input names. For example, groups A→1 and B→2 with names
     * [B, X, A] give [2, 1]. The group list is fetched again on every call.
     */
    private List<Long> getAssignedResourceGroupIds(List<String> groupNames) {
        // on duplicate group names the first id wins; unknown names are skipped
        Map<String, Long> nameToId = calendarResourceGroupService.getCalendarResourceGroups()
                .stream()
                .collect(Collectors.toMap(
                        CalendarResourceGroup::getName,
                        CalendarResourceGroup::getId,
                        (a, b) -> a
                ));

        List<Long> assigned = new ArrayList<>();
        for (String groupName : groupNames) {
            Long groupId = nameToId.get(groupName);
            if (groupId != null) {
                assigned.add(groupId);
            }
        }
        return assigned;
    }

    private void removeUserCalendarSharesForCalendar(UserCalendarEntity calendar) {
        // The calendar owner is passed along with each share id to the delete call.
        userCalendarShareService.getUserCalendarSharesForCalendar(calendar.getId())
                .forEach(share -> userCalendarShareService.deleteUserCalendarShare(share.getId(), calendar.getOwner()));
    }

    private void createUserCalendarShares(Long calendarId, ConfigurationDtoUserCalendar dto, List<User> allUsersInBase, List<UserGroup> allGroupsInBase) {
        // Shares are handled one by one, and a share that fails does not stop the remaining ones.
        if(CollectionUtils.isNotEmpty(dto.getShares().getList())) {
            for (ConfigurationDtoCalendarShare shareDto : dto.getShares().getList()) {
                createUserCalendarShareIfValid(calendarId, shareDto, allUsersInBase, allGroupsInBase);
            }
        }
    }

    private void createUserCalendarShareIfValid(Long calendarId, ConfigurationDtoCalendarShare shareDto, List<User> allUsersInBase, List<UserGroup> allGroupsInBase) {
        try {
            // The calendar is reloaded for every share, so a calendar with n shares costs n
            // lookups.
            UserCalendarEntity userCalendar = userCalendarService.get(calendarId);
            UserCalendarShareEntity.UserCalendarShareEntityBuilder entityBuilder = UserCalendarShareEntity.builder()
                    .calendar(userCalendar);

            Optional<User> user = findUser(allUsersInBase, shareDto.getUser());
            // Unknown user or group names leave that field unset instead of failing; a share with
            // neither is skipped.
            user.ifPresent(entityBuilder::user);

            Optional<UserGroup> userGroup = findGroup(allGroupsInBase, shareDto.getGroup());
            userGroup.ifPresent(entityBuilder::group);
            if (!user.isPresent() && !userGroup.isPresent()) {
                log.warn("User calendar share skipped: user '{}' and group '{}' not found.", shareDto.getUser(), shareDto.getGroup());
                return;
            }

            // A blank level leaves the builder's default in place. An unknown name makes valueOf
            // throw, and the catch below logs it and drops only this share.
            if (StringUtils.isNotBlank(shareDto.getPermissionLevel())) {
                entityBuilder.permissionLevel(UserCalendarSharePermissionLevel.valueOf(shareDto.getPermissionLevel()));
            }

            userCalendarShareService.save(entityBuilder.build());
        } catch (Exception e) {
            log.error("Failed to create user calendar share: {}", e.getMessage(), e);
        }
    }

    /**
     * Hook from the base class; it delegates to the user-calendar share logic and does not use the
     * owner argument.
     */
    @Override
    protected void createCalendarShareIfValid(Long calendarId, ConfigurationDtoCalendarShare shareDto, List<User> allUsersInBase, List<UserGroup> allGroupsInBase, User owner) {
        createUserCalendarShareIfValid(calendarId, shareDto, allUsersInBase, allGroupsInBase);
    }
}
