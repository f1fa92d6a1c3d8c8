/*
 * Builds calendar resources, resource groups and resource shares from configuration DTOs, with
 * each public method running in its own new Spring transaction that commits or rolls back apart
 * from any caller transaction. Share creation checks the DTO's user name, then its group name,
 * against lists the caller passes in, and writes at most one share. Resource creation copies DTO
 * fields onto a new entity, defaults the overlap option, and links a resource group found by name
 * through the group service.
 */
package com.valdador.pwfl.configuration.calendar.resources;

import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserGroup;
import com.valdador.pwfl.calendar.resource.CalendarResourceEntity;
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
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

@Component
@RequiredArgsConstructor
public class CalendarResourceShareHelper {

    private static final Logger log = LoggerFactory.getLogger(CalendarResourceShareHelper.class);
    private final CalendarResourceShareService calendarResourceShareService;
    private final CalendarResourceService calendarResourceService;
    private final CalendarResourceGroupService calendarResourceGroupService;

    /**
     * The user wins over the group: if both names match known entries, only a user share is
     * written. If neither matches, nothing is written and nothing is reported. For example, user
     * blank and group "ops" present in allGroupsInBase gives one share with a null username and
     * group "ops".
     */
    @Transactional(propagation = Propagation.REQUIRES_NEW)
    public void createResourceShareIfValid(Long resourceId, Long groupId, ConfigurationDtoCalendarShare shareDto, List<User> allUsersInBase, List<UserGroup> allGroupsInBase) {
        String username = shareDto.getUser();
        String group = shareDto.getGroup();

        if (isValidUser(username, allUsersInBase)) {
            calendarResourceShareService.createCalendarResourceShare(buildShare(username, null, resourceId, groupId));
        } else if (isValidGroup(group, allGroupsInBase)) {
            calendarResourceShareService.createCalendarResourceShare(buildShare(null, group, resourceId, groupId));
        }
    }

    /**
     * Returns the value given back by the resource service's save for the entity built from the
     * DTO.
     */
    @Transactional(propagation = Propagation.REQUIRES_NEW)
    public long createResource(ConfigurationDtoCalendarResource dto) {
        CalendarResourceEntity entity = createResourceEntity(dto);
        return calendarResourceService.save(entity);
    }

    /**
     * No check is made for an existing group with the same name, so duplicates can be stored;
     * setResourceGroup then resolves such names to the first group listed.
     */
    @Transactional(propagation = Propagation.REQUIRES_NEW)
    public long createResourceGroup(ConfigurationDtoCalendarResourceGroup dto) {
        CalendarResourceGroupEntity entity = new CalendarResourceGroupEntity();
        entity.setName(dto.getName());
        entity.setDescription(dto.getDescription());
        return calendarResourceGroupService.save(entity);
    }

    private boolean isValidUser(String username, List<User> allUsersInBase) {
        return StringUtils.isNotBlank(username) && findUser(allUsersInBase, username).isPresent();
    }

    private boolean isValidGroup(String group, List<UserGroup> allGroupsInBase) {
        return StringUtils.isNotBlank(group) && findGroup(allGroupsInBase, group).isPresent();
    }

    /**
     * Callers in this class pass exactly one of username or group as non-null, so each share
     * targets either a user or a group. The id is left null.
     */
    private CalendarResourceShare buildShare(String username, String group, Long resourceId, Long groupId) {
        return CalendarResourceShare.builder()
                .id(null)
                .username(username)
                .group(group)
                .resourceId(resourceId)
                .resourceGroupId(groupId)
                .build();
    }

    private Optional<User> findUser(List<User> allUsersInBase, String userName) {
        if (StringUtils.isBlank(userName)) return Optional.empty();
        // The match is exact and case-sensitive, and the first matching user is returned when
        // several share a name.
        return allUsersInBase.stream()
                .filter(u -> u.getUserName().equals(userName))
                .findFirst();
    }

    private Optional<UserGroup> findGroup(List<UserGroup> allGroupsInBase, String groupName) {
        if (StringUtils.isBlank(groupName)) return Optional.empty();
        return allGroupsInBase.stream()
                .filter(g -> g.getName().equals(groupName))
                .findFirst();
    }

    private CalendarResourceEntity createResourceEntity(ConfigurationDtoCalendarResource dto) {
        CalendarResourceEntity entity = new CalendarResourceEntity();
        entity.setName(dto.getName());
        entity.setDescription(dto.getDescription());
        // Blank or null input falls back to ALWAYS, for example "  " gives ALWAYS. Any other text
        // must equal an enum constant's name, or Enum.valueOf throws IllegalArgumentException.
        entity.setAllowOverlappingEvents(
                StringUtils.isNotBlank(dto.getAllowOverlappingEvents())
                        ? CalendarResourceOverlappingEventsOptions.valueOf(dto.getAllowOverlappingEvents())
                        : CalendarResourceOverlappingEventsOptions.ALWAYS
        );
        // New resources always start active.
        entity.setInactive(false);

        if (StringUtils.isNotBlank(dto.getResourceGroup())) {
            setResourceGroup(entity, dto.getResourceGroup());
        }
        return entity;
    }

    private void setResourceGroup(CalendarResourceEntity entity, String groupName) {
        // First group wins when several share the same name
        Map<String, Long> nameToId = calendarResourceGroupService.getCalendarResourceGroups().stream()
                .collect(Collectors.toMap(CalendarResourceGroup::getName, CalendarResourceGroup::getId, (a, b) -> a));
        // All groups are fetched on every call. A name with no matching group leaves the resource
        // without a group and raises no error.
        Long groupId = nameToId.get(groupName);
        if (groupId != null) {
            entity.setResourceGroup(calendarResourceGroupService.get(groupId));
        }
    }
}
