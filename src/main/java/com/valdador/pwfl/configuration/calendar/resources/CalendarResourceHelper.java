/*
 * Builds, updates and strips shares from calendar resources and resource groups for the
 * configuration import. New records go through createResource or createResourceGroup, existing
 * ones through updateResource or updateResourceGroup, and shares are added one at a time with
 * createResourceShareIfValid. Users and groups named in shares are checked against lists the
 * caller loads once and passes in. Resource groups are looked up by name through the group service
 * when a resource is built, so a group must already be saved before a new resource can be attached
 * to it.
 */
package com.valdador.pwfl.configuration.calendar.resources;

import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserGroup;
import com.valdador.pwfl.calendar.resource.CalendarResource;
import com.valdador.pwfl.calendar.resource.CalendarResourceEntity;
import com.valdador.pwfl.calendar.resource.CalendarResourceMapper;
import com.valdador.pwfl.calendar.resource.CalendarResourceOverlappingEventsOptions;
import com.valdador.pwfl.calendar.resource.CalendarResourceService;
import com.valdador.pwfl.calendar.resource.group.CalendarResourceGroup;
import com.valdador.pwfl.calendar.resource.group.CalendarResourceGroupEntity;
import com.valdador.pwfl.calendar.resource.group.CalendarResourceGroupService;
import com.valdador.pwfl.calendar.resource.share.CalendarResourceShare;
import com.valdador.pwfl.calendar.resource.share.CalendarResourceShareService;
import com.valdador.pwfl.configuration.dto.calendar.ConfigurationDtoCalendarShare;
import com.valdador.pwfl.configuration.dto.calendar.resources.ConfigurationDtoCalendarResource;
import com.valdador.pwfl.configuration.dto.calendar.resources.ConfigurationDtoCalendarResourceGroup;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;

@Slf4j
@Component
@RequiredArgsConstructor
public class CalendarResourceHelper {

    private final CalendarResourceShareService calendarResourceShareService;
    private final CalendarResourceService calendarResourceService;
    private final CalendarResourceGroupService calendarResourceGroupService;
    private final CalendarResourceMapper calendarResourceMapper;

    /**
     * Creates at most one share. A non-blank user name found in allUsersInBase wins, and the group
     * name is tried only when that fails, so if both are valid only the user share is made. If
     * neither matches, nothing is saved. groupId becomes the share's resource group id, which
     * resource imports pass as null.
     */
    public void createResourceShareIfValid(Long resourceId, Long groupId, ConfigurationDtoCalendarShare shareDto,
                                         List<User> allUsersInBase, List<UserGroup> allGroupsInBase) {
        String userName = shareDto.getUser();
        String groupName = shareDto.getGroup();

        if (isValidUser(userName, allUsersInBase)) {
            calendarResourceShareService.createCalendarResourceShare(
                    buildShare(userName, null, resourceId, groupId));
        } else if (isValidGroup(groupName, allGroupsInBase)) {
            calendarResourceShareService.createCalendarResourceShare(
                    buildShare(null, groupName, resourceId, groupId));
        }
    }

    /**
     * Returns the id that the service's save gives back for the new entity.
     */
    public long createResource(ConfigurationDtoCalendarResource dto) {
        CalendarResourceEntity calendarResource = createResourceEntity(dto);
        return calendarResourceService.save(calendarResource);
    }

    /**
     * Only name and description come from the DTO; the returned id is the one from save.
     */
    public long createResourceGroup(ConfigurationDtoCalendarResourceGroup dto) {
        CalendarResourceGroupEntity calendarResourceGroup = new CalendarResourceGroupEntity();
        calendarResourceGroup.setName(dto.getName());
        calendarResourceGroup.setDescription(dto.getDescription());
        return calendarResourceGroupService.save(calendarResourceGroup);
    }

    private boolean isValidUser(String userName, List<User> allUsersInBase) {
        return StringUtils.isNotBlank(userName) && findUser(allUsersInBase, userName).isPresent();
    }

    private boolean isValidGroup(String groupName, List<UserGroup> allGroupsInBase) {
        return StringUtils.isNotBlank(groupName) && findGroup(allGroupsInBase, groupName).isPresent();
    }

    /**
     * Leaves id null and sets resourceId and resourceGroupId as given; callers fill exactly one of
     * userName and groupName.
     */
    private CalendarResourceShare buildShare(String userName, String groupName, Long resourceId, Long groupId) {
        return CalendarResourceShare.builder()
                .id(null)
                .username(userName)
                .group(groupName)
                .resourceId(resourceId)
                .resourceGroupId(groupId)
                .build();
    }

    /**
     * Exact, case-sensitive match on the user name, first hit only; a blank name short-circuits to
     * empty.
     */
    private Optional<User> findUser(List<User> allUsersInBase, String userName) {
        if (StringUtils.isBlank(userName)) {
            return Optional.empty();
        }
        return allUsersInBase.stream()
                .filter(u -> u.getUserName().equals(userName))
                .findFirst();
    }

    private Optional<UserGroup> findGroup(List<UserGroup> allGroupsInBase, String groupName) {
        if (StringUtils.isBlank(groupName)) {
            return Optional.empty();
        }
        return allGroupsInBase.stream()
                .filter(g -> g.getName().equals(groupName))
                .findFirst();
    }

    /**
     * A blank allowOverlappingEvents falls back to ALWAYS, while a non-blank value must equal an
     * enum constant name exactly, since valueOf throws IllegalArgumentException otherwise. New
     * resources always start active.
     */
    private CalendarResourceEntity createResourceEntity(ConfigurationDtoCalendarResource dto) {
        CalendarResourceEntity calendarResource = new CalendarResourceEntity();
        calendarResource.setName(dto.getName());
        calendarResource.setDescription(dto.getDescription());
        calendarResource.setAllowOverlappingEvents(
                StringUtils.isNotBlank(dto.getAllowOverlappingEvents()) ?
                        CalendarResourceOverlappingEventsOptions.valueOf(dto.getAllowOverlappingEvents()) :
                        CalendarResourceOverlappingEventsOptions.ALWAYS
        );
        calendarResource.setInactive(false);

        // A group name that isn't found leaves the resource ungrouped instead of failing the
        // import.
        if (StringUtils.isNotBlank(dto.getResourceGroup())) {
            CalendarResourceGroupEntity resourceGroup = getResourceGroup(dto.getResourceGroup());
            if (resourceGroup != null) {
                calendarResource.setResourceGroup(resourceGroup);
            }
        }

        return calendarResource;
    }

    /**
     * Maps group names to ids, keeping the first id when names repeat, then loads that entity;
     * returns null when the name is unknown. Example: groups (3,"Rooms") and (8,"Rooms") give
     * Rooms→3.
     */
    private CalendarResourceGroupEntity getResourceGroup(String groupName) {
        Map<String, Long> existingIds = calendarResourceGroupService.getCalendarResourceGroups().stream()
                .collect(Collectors.toMap(
                        CalendarResourceGroup::getName,
                        CalendarResourceGroup::getId,
                        (id1, id2) -> id1
                ));

        Long foundCalendarId = existingIds.get(groupName);
        return foundCalendarId != null ? calendarResourceGroupService.get(foundCalendarId) : null;
    }

    /**
     * Only the description comes from the import; the rest is copied from the existing entity
     * through the mapper, and the update is keyed by its id.
     */
    void updateResourceGroup(CalendarResourceGroupEntity existingResourceGroup,
                              ConfigurationDtoCalendarResourceGroup importedResourceGroup) {
        CalendarResourceGroup calendarResourceGroup = calendarResourceMapper.toCalendarResourceGroup(existingResourceGroup);
        calendarResourceGroup.setDescription(importedResourceGroup.getDescription());

        calendarResourceGroupService.updateCalendarResourceGroup(existingResourceGroup.getId(), calendarResourceGroup);
    }

    /**
     * Deletes each share returned for the group's id, one call per share id; an empty list deletes
     * nothing.
     */
    void removeSharesForResourceGroup(CalendarResourceGroupEntity resourceGroup) {
        calendarResourceShareService.getSharesForResourceGroup(resourceGroup.getId()).stream()
                .map(CalendarResourceShare::getId)
                .forEach(calendarResourceShareService::deleteCalendarResourceShare);
    }

    /**
     * Overwrites only the description, and the overlap setting when non-blank. Inactive is forced
     * to false, so re-importing a matching inactive resource makes it active again.
     */
    void updateResource(CalendarResourceEntity existingResource, ConfigurationDtoCalendarResource importedResource) {
        CalendarResource calendarResource = calendarResourceMapper.toCalendarResource(existingResource);
        calendarResource.setDescription(importedResource.getDescription());

        if (StringUtils.isNotBlank(importedResource.getAllowOverlappingEvents())) {
            calendarResource.setAllowOverlappingEvents(CalendarResourceOverlappingEventsOptions.valueOf(importedResource.getAllowOverlappingEvents()));
        }
        calendarResource.setInactive(false);

        calendarResourceService.updateCalendarResource(existingResource.getId(), calendarResource);
    }

    /**
     * Used by the import before adding the imported shares, so the resource ends up with only the
     * file's shares.
     */
    void removeSharesForResource(CalendarResourceEntity resource) {
        calendarResourceShareService.getSharesForResource(resource.getId()).stream()
                .map(CalendarResourceShare::getId)
                .forEach(calendarResourceShareService::deleteCalendarResourceShare);
    }

}
