/*
 * Imports user groups and, when selected in the import data, their system rights. Each group DTO
 * is matched to a stored group by name. A new group is created and its rights are imported. An
 * existing group changes only in override mode: its description is updated and its selected system
 * rights are deleted and re-imported. Every matched or created group is appended to the caller's
 * importedGroups list, and each created or updated group is audited.
 */
package com.valdador.pwfl.configuration.user;

import com.talrarex.database.authorization.Right;
import com.talrarex.util.Authorization;
import com.valdador.pwfl.administration.user.UserGroup;
import com.valdador.pwfl.administration.user.UserGroupFinder;
import com.valdador.pwfl.administration.user.UserService;
import com.valdador.pwfl.administration.user.exception.GroupAlreadyExistException;
import com.valdador.pwfl.administration.user.exception.GroupNotFoundException;
import com.valdador.pwfl.configuration.audit.ConfigurationTransferAudit;
import com.valdador.pwfl.configuration.dto.common.right.ConfigurationDtoRight;
import com.valdador.pwfl.configuration.dto.common.right.ConfigurationDtoRightsContainer;
import com.valdador.pwfl.configuration.dto.user.ConfigurationDtoGroup;
import com.valdador.pwfl.configuration.right.ConfigurationImportSystemRights;
import com.valdador.pwfl.transaction.support.TransactionWrapper;

import java.sql.SQLException;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections.CollectionUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component
@Slf4j
public class ConfigurationImportGroups {

    @Autowired
    private UserGroupFinder userGroupFinder;

    @Autowired
    private UserService userService;

    @Autowired
    private ConfigurationImportSystemRights importRights;

    @Transactional
    public void importConfiguration(List<ConfigurationDtoGroup> groupsDto, List<UserGroup> importedGroups, ConfigurationTransferAudit importAudit, boolean isOverrideMode) {
        if (CollectionUtils.isNotEmpty(groupsDto)) {
            List<UserGroup> groupsInBase = getGroupsFromBase();
            for (ConfigurationDtoGroup groupDto : groupsDto) {
                UserGroup group = ConfigurationDtoGroupConverter.convertToEntity(groupDto);

                Optional<UserGroup> groupInBase = groupsInBase.stream().filter(g -> g.getName().equals(group.getName())).findAny();
                if (groupInBase.isPresent()) {
                    if (isOverrideMode) {
                        groupInBase.get().setDescription(group.getDescription());
                        try {
                            userService.updateGroup(groupInBase.get());
                            log.trace("[CONFIG TRANSFER] Group {} updated", groupDto.getMetadata().getDisplayValue());
                        } catch (GroupNotFoundException e) {
                            throw new IllegalArgumentException(e);
                        }

                        // Old rights are deleted before the new ones are imported; the reverse
                        // order would remove rights that were just imported. Both steps run only
                        // when the rights container is present and selected, so an unselected
                        // container keeps the group's current rights.
                        deleteExistingRightsForGroup(groupInBase.get(), groupDto.getRights());
                        importRights(groupDto);
                        importAudit.addElement(ConfigurationTransferAudit.ElementType.GROUPS, group.getName());
                    }
                    importedGroups.add(groupInBase.get());
                } else {
                    try {
                        userService.createGroup(group);
                        log.trace("[CONFIG TRANSFER] Group {} created", groupDto.getMetadata().getDisplayValue());
                    } catch (GroupAlreadyExistException e) {
                        throw new IllegalArgumentException(e);
                    }

                    importRights(groupDto);
                    // The group is read back by name so the list holds the instance the service
                    // returns after creation, not the entity converted from the DTO.
                    importedGroups.add(userService.getGroup(group.getName()));
                    importAudit.addElement(ConfigurationTransferAudit.ElementType.GROUPS, group.getName());
                }
            }
        }
    }

    /**
     * Public. Called once per import call to get the list that incoming groups are matched
     * against.
     */
    public List<UserGroup> getGroupsFromBase() {
        return userGroupFinder.getAll();
    }

    /**
     * Reads the group's rights by name through a JDBC connection. Then, in a Hibernate
     * transaction, it deletes those of type 0 whose level is a system right and calls
     * clearRightsTree for the group name. This type and level filter matches the one the user
     * export applies. Rights of other types or non-system levels are left in place.
     */
    protected void deleteExistingRightsForGroup(UserGroup group, ConfigurationDtoRightsContainer rightsContainer) {
        if (rightsContainer == null || !rightsContainer.getMetadata().isSelected()) {
            return;
        }

        Map<String, Right> rights = TransactionWrapper.get().doInJdbcConnection(
                connection -> {
                    try {
                        return Authorization.getResourceRights(connection, group.getName(), true);
                    } catch (SQLException e) {
                        // A read failure is rethrown as an unchecked exception, so that the
                        // transaction rolls back.
                        throw new IllegalArgumentException(e);
                    }
                });

        TransactionWrapper.get().doInHibernateTransaction(
                session -> {
                    rights.values().stream().filter(right -> right.getType() == (byte) 0)
                            .filter(right -> ConfigurationDtoRight.isSystemRight(right.getLevel()))
                            .forEach(right -> Authorization.deleteRight(session, right.getLevel(), group.getName(), true));
                    Authorization.clearRightsTree(session, group.getName());
                });

    }

    /**
     * Delegates to the system-rights importer only when the container is present and selected; the
     * same condition guards the deletion above.
     */
    private void importRights(ConfigurationDtoGroup groupDto) {
        if (groupDto.getRights() != null && groupDto.getRights().getMetadata().isSelected()) {
            importRights.importRights(groupDto.getRights().getList());
        }
    }

}
