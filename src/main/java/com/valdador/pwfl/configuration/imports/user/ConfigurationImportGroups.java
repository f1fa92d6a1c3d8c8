/*
 * Imports user groups from an exported configuration and fills a caller-supplied list with the
 * group entities that later steps should use. Each DTO is converted and matched against the stored
 * groups by exact name. A matched group is reused, while a new one is created through the user
 * service, reloaded by name and audited under GROUPS. In both cases the group's rights are passed
 * to the system rights importer.
 */
package com.valdador.pwfl.configuration.imports.user;

import com.valdador.pwfl.administration.user.UserGroup;
import com.valdador.pwfl.administration.user.UserGroupFinder;
import com.valdador.pwfl.administration.user.UserService;
import com.valdador.pwfl.administration.user.exception.GroupAlreadyExistException;
import com.valdador.pwfl.administration.user.exception.GroupNotFoundException;
import com.valdador.pwfl.configuration.audit.ConfigurationTransferAudit;
import com.valdador.pwfl.configuration.converters.user.ConfigurationDtoGroupConverter;
import com.valdador.pwfl.configuration.dto.user.ConfigurationDtoGroup;
import com.valdador.pwfl.configuration.imports.right.ConfigurationImportSystemRights;

import java.util.List;
import java.util.Optional;

import org.apache.commons.collections.CollectionUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component
public class ConfigurationImportGroups {

    @Autowired
    private UserGroupFinder userGroupFinder;
    @Autowired
    private UserService userService;
    @Autowired
    private ConfigurationImportSystemRights importRights;

    @Transactional
    public void importConfiguration(List<ConfigurationDtoGroup> groupsDto, List<UserGroup> importedGroups,
                                    ConfigurationTransferAudit importAudit) {
        if (CollectionUtils.isNotEmpty(groupsDto)) {
            // Read once and only when there is input, so groups created in this loop are not in
            // the lookup list.
            List<UserGroup> groupsInBase = getGroupsFromBase();
            for (ConfigurationDtoGroup groupDto : groupsDto) {
                UserGroup group = ConfigurationDtoGroupConverter.convertToEntity(groupDto);
                Optional<UserGroup> groupInBase = groupsInBase.stream()
                        .filter(g -> g.getName().equals(group.getName()))
                        .findAny();
                if (groupInBase.isPresent()) {
                    groupDto.getMetadata().setCanBeOverride(false);
                    if (groupDto.getMetadata().isCanBeOverride()) {
                        groupInBase.get().setDescription(group.getDescription());
                        try {
                            userService.updateGroup(groupInBase.get());
                        } catch (GroupNotFoundException e) {
                            throw new IllegalArgumentException(e);
                        }
                    }
                    importRights(groupDto);
                    importedGroups.add(groupInBase.get());
                } else {
                    try {
                        userService.createGroup(group);
                    } catch (GroupAlreadyExistException e) {
                        // Checked service exceptions become unchecked ones, which stops the loop
                        // at the first failing group and, under Spring's default rules, rolls the
                        // transaction back.
                        throw new IllegalArgumentException(e);
                    }
                    // Reloaded by name, so the list holds the group as the service stored it
                    // rather than the converted entity.
                    importedGroups.add(userService.getGroup(group.getName()));
                    importRights(groupDto);
                    importAudit.addElement(ConfigurationTransferAudit.ElementType.GROUPS, group.getName());
                }
            }
        }
    }

    public List<UserGroup> getGroupsFromBase() {
        return userGroupFinder.getAll();
    }

    private void importRights(ConfigurationDtoGroup groupDto) {
        // Rights are imported only when a rights element exists, holds at least one entry and is
        // marked selected. The size check runs before the selection check, so a null inner list
        // throws first.
        if (groupDto.getRights() != null && groupDto.getRights().getList().size() > 0 && groupDto.getRights().getMetadata().isSelected()) {
            importRights.importRights(groupDto.getRights().getList());
        }
    }
}
