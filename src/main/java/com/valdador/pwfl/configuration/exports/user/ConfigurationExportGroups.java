/*
 * Exports user groups together with their rights. The caller passes in the full list of rights.
 * For each group from the finder, the converted DTO has its rights replaced by the subset of that
 * list belonging to the group. Each group scans the whole rights list, so the work grows with
 * groups times rights.
 */
package com.valdador.pwfl.configuration.exports.user;

import com.talrarex.database.authorization.Right;
import com.valdador.pwfl.administration.user.UserGroup;
import com.valdador.pwfl.administration.user.UserGroupFinder;
import com.valdador.pwfl.configuration.converters.right.ConfigurationDtoRightConverter;
import com.valdador.pwfl.configuration.converters.user.ConfigurationDtoGroupConverter;
import com.valdador.pwfl.configuration.dto.common.right.ConfigurationDtoRight;
import com.valdador.pwfl.configuration.dto.user.ConfigurationDtoGroup;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ConfigurationExportGroups {

    @Autowired
    private UserGroupFinder userGroupFinder;

    /**
     * allRights is supplied by the caller rather than loaded here, so one loaded list can serve
     * every group.
     */
    public List<ConfigurationDtoGroup> exportConfiguration(final List<Right> allRights) {
        List<ConfigurationDtoGroup> groupsDto = new ArrayList<>();
        List<UserGroup> groups = userGroupFinder.getAll();
        for (UserGroup group : groups) {
            ConfigurationDtoGroup groupDto = ConfigurationDtoGroupConverter.convertToDto(group);
            // The rights list on the converted DTO is overwritten, so only the rights chosen by
            // getGroupRights are exported.
            groupDto.getRights().setList(getGroupRights(group, allRights));
            groupsDto.add(groupDto);
        }
        return groupsDto;
    }

    private List<ConfigurationDtoRight> getGroupRights(final UserGroup group, final List<Right> allRights) {
        // A right belongs to the group only if its level passes isSystemRight, it is flagged as a
        // group right, and its resource id equals the group name. For example, a right with
        // group=true and resourceId "Admins" goes to the group named "Admins".
        List<Right> groupRights = allRights.stream().filter(
                r -> ConfigurationDtoRight.isSystemRight(r.getLevel()) && r.getGroup() && r.getResourceId().equals(group.getName()))
                .collect(Collectors.toList());
        return ConfigurationDtoRightConverter.convertToDto(groupRights);
    }
}
