/*
 * Imports the selected calendar resource groups in three passes over the same list: create or
 * update each group and collect a name-to-id map, link children to parents, then add shares. Every
 * pass after the first works only from the map, so parents and shares can refer only to groups
 * selected in this import. Groups are matched to stored ones by name alone. In override mode a
 * stored group is updated and its shares are cleared. Without override mode it is left as is, but
 * it still takes part in parent linking and share creation. @Order(1) sets this strategy's
 * position when Spring collects the strategies in order.
 */
package com.valdador.pwfl.configuration.calendar.resources;

import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserGroup;
import com.valdador.pwfl.calendar.resource.group.CalendarResourceGroupEntity;
import com.valdador.pwfl.calendar.resource.group.CalendarResourceGroupService;
import com.valdador.pwfl.configuration.audit.ConfigurationTransferAudit;
import com.valdador.pwfl.configuration.calendar.AbstractCalendarImportStrategy;
import com.valdador.pwfl.configuration.calendar.CalendarImportStrategy;
import com.valdador.pwfl.configuration.dto.calendar.ConfigurationDtoCalendarShare;
import com.valdador.pwfl.configuration.dto.calendar.ConfigurationDtoCalendarsContainer;
import com.valdador.pwfl.configuration.dto.calendar.resources.ConfigurationDtoCalendarResourceGroup;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import lombok.RequiredArgsConstructor;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Component;

@Component
@Order(1)
@RequiredArgsConstructor
public class CalendarResourceGroupImportStrategy extends AbstractCalendarImportStrategy implements CalendarImportStrategy {

    private static final Logger log = LoggerFactory.getLogger(CalendarResourceGroupImportStrategy.class);

    private final CalendarResourceGroupService calendarResourceGroupService;
    private final CalendarResourceHelper calendarResourceHelper;

    @Override
    public boolean shouldExecute(ConfigurationDtoCalendarsContainer calendars) {
        // Returns true only when the resource group section exists and its metadata is marked
        // selected, which importCalendars needs because it reads the section without a null check.
        return calendars.getCalendarResourceGroups() != null && 
               calendars.getCalendarResourceGroups().getMetadata().isSelected();
    }

    @Override
    public void importCalendars(ConfigurationDtoCalendarsContainer calendars, 
                               List<User> allUsersInBase, 
                               List<UserGroup> allGroupsInBase, 
                               ConfigurationTransferAudit importAudit, 
                               boolean isOverrideMode) {
        List<ConfigurationDtoCalendarResourceGroup> selectedGroups = 
                calendars.getCalendarResourceGroups().getOnlySelectedElements();
        if (CollectionUtils.isEmpty(selectedGroups)) {
            return;
        }

        // The passes must run in this order: parent links and shares need the id of every group,
        // including groups that appear later in the list than their children.
        Map<String, Long> groupNameToId = createResourceGroups(selectedGroups, importAudit, isOverrideMode);
        setParentRelationships(selectedGroups, groupNameToId);
        createGroupShares(selectedGroups, groupNameToId, allUsersInBase, allGroupsInBase);
    }

    private Map<String, Long> createResourceGroups(List<ConfigurationDtoCalendarResourceGroup> groups,
                                                     ConfigurationTransferAudit importAudit,
                                                     boolean isOverrideMode) {
        Map<String, Long> groupNameToId = new HashMap<>();
        List<CalendarResourceGroupEntity> resourceGroupsInBase = calendarResourceGroupService.getAll();
        for (ConfigurationDtoCalendarResourceGroup dto : groups) {
            // Matching uses the name alone, unlike process calendars, which also compare the
            // owner.
            Optional<CalendarResourceGroupEntity> resourceGroupInBase = resourceGroupsInBase.stream()
                    .filter(rg -> rg.getName().equals(dto.getName()))
                    .findAny();

            if (resourceGroupInBase.isPresent()) {
                if (isOverrideMode) {
                    calendarResourceHelper.updateResourceGroup(resourceGroupInBase.get(), dto);
                    calendarResourceHelper.removeSharesForResourceGroup(resourceGroupInBase.get());
                    importAudit.addElement(ConfigurationTransferAudit.ElementType.CALENDAR_RESOURCE_GROUPS,
                            dto.getName());
                    logSuccessfulUpdateImport("Calendar resource group", dto.getName(), null);
                }
                // The id is recorded even when override mode is off, so an unchanged stored group
                // can still become a parent and still receive the imported shares. In that case
                // the shares are added to its existing ones, because only override mode removes
                // them.
                groupNameToId.put(dto.getName(), resourceGroupInBase.get().getId());
            } else {
                long id = calendarResourceHelper.createResourceGroup(dto);
                groupNameToId.put(dto.getName(), id);
                importAudit.addElement(ConfigurationTransferAudit.ElementType.CALENDAR_RESOURCE_GROUPS,
                        dto.getName());
                logSuccessfulImport("Calendar resource group", dto.getName(), null);
            }
        }
        return groupNameToId;
    }

    private void setParentRelationships(List<ConfigurationDtoCalendarResourceGroup> groups,
                                       Map<String, Long> groupNameToId) {
        for (ConfigurationDtoCalendarResourceGroup dto : groups) {
            String parentName = dto.getParentResourceGroup();
            // Groups with a blank parent name keep whatever parent they already have.
            if (StringUtils.isBlank(parentName)) {
                continue;
            }
            // The parent is looked up only in the map of this import. For example, a group with
            // parent "A" is left unlinked if "A" was not among the selected groups, even if "A" is
            // already stored.
            Long parentId = groupNameToId.get(parentName);
            Long groupId = groupNameToId.get(dto.getName());
            if (parentId != null && groupId != null) {
                try {
                    CalendarResourceGroupEntity child = calendarResourceGroupService.get(groupId);
                    CalendarResourceGroupEntity parent = calendarResourceGroupService.get(parentId);
                    child.setParentResourceGroup(parent);
                    calendarResourceGroupService.update(child);
                } catch (Exception ex) {
                    log.error("Failed to set parent for resource group '{}': {}", 
                            dto.getName(), ex.getMessage(), ex);
                }
            }
        }
    }

    private void createGroupShares(List<ConfigurationDtoCalendarResourceGroup> groups,
                                  Map<String, Long> groupNameToId,
                                  List<User> allUsersInBase,
                                  List<UserGroup> allGroupsInBase) {
        for (ConfigurationDtoCalendarResourceGroup groupDto : groups) {
            Long groupId = groupNameToId.get(groupDto.getName());
            // Groups without a mapped id or with a null or empty share list are skipped.
            if (groupId != null && CollectionUtils.isNotEmpty(groupDto.getShares().getList())) {
                for (ConfigurationDtoCalendarShare shareDto : groupDto.getShares().getList()) {
                    // No calendar id is passed, only the group id, so each share is attached to
                    // the resource group.
                    calendarResourceHelper.createResourceShareIfValid(null, groupId, shareDto, 
                            allUsersInBase, allGroupsInBase);
                }
            }
        }
    }

    /**
     * Does nothing, so any call through the inherited share path creates no shares for resource
     * groups.
     */
    @Override
    protected void createCalendarShareIfValid(Long calendarId, ConfigurationDtoCalendarShare shareDto,
                                            List<User> allUsersInBase, List<UserGroup> allGroupsInBase,
                                            User owner) {
        // Resource group shares are created in createGroupShares
    }
}
