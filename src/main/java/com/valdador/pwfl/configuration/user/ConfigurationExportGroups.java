/*
 * Exports all user groups together with the system rights granted to each. The caller passes the
 * full rights list, and each group's rights are filtered out of it, converted and attached to that
 * group's DTO. Groups keep the order returned by the finder, because this path does not use the
 * sorting list overload of the group converter.
 */
package com.valdador.pwfl.configuration.user;

import com.talrarex.database.authorization.Right;
import com.valdador.pwfl.administration.user.UserGroup;
import com.valdador.pwfl.administration.user.UserGroupFinder;
import com.valdador.pwfl.configuration.dto.common.right.ConfigurationDtoRight;
import com.valdador.pwfl.configuration.dto.user.ConfigurationDtoGroup;
import com.valdador.pwfl.configuration.right.ConfigurationDtoRightConverter;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Slf4j
@Component
public class ConfigurationExportGroups {

    @Autowired
    private UserGroupFinder userGroupFinder;

    /**
     * allRights is scanned once per group, so the work grows with the number of groups times the
     * number of rights.
     */
    public List<ConfigurationDtoGroup> exportConfiguration(List<Right> allRights) {
        List<ConfigurationDtoGroup> groupsDto = new ArrayList<>();
        List<UserGroup> groups = userGroupFinder.getAll();
        for (UserGroup group : groups) {
            ConfigurationDtoGroup groupDto = ConfigurationDtoGroupConverter.convertToDto(group);
            groupDto.getRights().setList(getGroupRights(group, allRights));
            groupsDto.add(groupDto);
        }
        log.trace("[CONFIG TRANSFER] Groups {} loaded", groupsDto.stream().map(ConfigurationDtoGroup::getName).collect(Collectors.joining(", ")));
        return groupsDto;
    }

    private List<ConfigurationDtoRight> getGroupRights(UserGroup group, List<Right> allRights) {
        // A right is kept only if all of the following hold: its resource id equals the group
        // name, its group flag is set, its type byte is 0, and its level passes
        // ConfigurationDtoRight.isSystemRight.
        List<Right> groupRights = allRights.stream()
                .filter(r -> r.getResourceId().equals(group.getName()) && r.getGroup())
                .filter(r -> r.getType().byteValue() == 0)
                .filter(r -> ConfigurationDtoRight.isSystemRight(r.getLevel()))
                .collect(Collectors.toList());
        return ConfigurationDtoRightConverter.convertToDto(groupRights);
    }
}
