/*
 * Imports users from configuration DTOs. It creates users that are missing and, in override mode,
 * updates existing ones along with their groups, positions, document views and rights. Existing
 * users are matched by user name against a snapshot loaded with groups fetched eagerly. New users
 * can be placed in database groups and in groups imported earlier in the same run. Positions and
 * document classes must already be imported, since they are resolved from the lists passed in.
 * Every matched or created user is appended to the caller's importedUsers list. Positions,
 * document views, rights and settings are touched only when their DTO section is marked selected.
 * Settings are imported separately through importSettings, which remaps default-view references to
 * ids of imported entities.
 */
package com.valdador.pwfl.configuration.user;

import com.talrarex.database.UserSearchViewTable;
import com.talrarex.database.authorization.Right;
import com.talrarex.database.documentViews.DocumentViewsMethods;
import com.talrarex.database.documentViews.DocumentViewsTable;
import com.talrarex.util.Authorization;
import com.valdador.pwfl.administration.structure.Position;
import com.valdador.pwfl.administration.structure.StructureService;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserFinder;
import com.valdador.pwfl.administration.user.UserGroup;
import com.valdador.pwfl.administration.user.UserGroupFinder;
import com.valdador.pwfl.administration.user.UserSettingsService;
import com.valdador.pwfl.administration.user.exception.GroupNotFoundException;
import com.valdador.pwfl.administration.user.exception.UserAlreadyExistException;
import com.valdador.pwfl.administration.user.exception.UserNotFoundException;
import com.valdador.pwfl.archive.DocumentClass;
import com.valdador.pwfl.archive.DocumentViewsService;
import com.valdador.pwfl.archive.Link;
import com.valdador.pwfl.configuration.audit.ConfigurationTransferAudit;
import com.valdador.pwfl.configuration.dto.common.right.ConfigurationDtoRight;
import com.valdador.pwfl.configuration.dto.common.right.ConfigurationDtoRightsContainer;
import com.valdador.pwfl.configuration.dto.structure.ConfigurationDtoPosition;
import com.valdador.pwfl.configuration.dto.user.ConfigurationDtoGroup;
import com.valdador.pwfl.configuration.dto.user.ConfigurationDtoUser;
import com.valdador.pwfl.configuration.dto.user.ConfigurationDtoUserSetting;
import com.valdador.pwfl.configuration.dto.workflow.process.ConfigurationDtoDocumentView;
import com.valdador.pwfl.configuration.right.ConfigurationImportSystemRights;
import com.valdador.pwfl.configuration.workflow.process.ConfigurationDtoDocumentViewConverter;
import com.valdador.pwfl.transaction.support.TransactionWrapper;
import com.valdador.pwfl.view.ViewAccessLevel;

import java.lang.reflect.Field;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;
import lombok.SneakyThrows;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.enhydra.shark.utilities.MiscUtilities;
import org.hibernate.Criteria;
import org.hibernate.FetchMode;
import org.hibernate.criterion.DetachedCriteria;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Slf4j
@Component
@AllArgsConstructor
public class ConfigurationImportUsers {

    @Autowired
    private UserFinder userFinder;

    /**
     * Extends UserService with a forced group removal, used when pruning groups an existing user
     * no longer has.
     */
    @Autowired
    private ConfigurationImportUserService userService;

    @Autowired
    private StructureService structureService;

    @Autowired
    private UserSettingsService userSettingsService;

    @Autowired
    private ConfigurationImportSystemRights importRights;

    @Autowired
    private UserGroupFinder userGroupFinder;

    @Autowired
    private DocumentViewsService documentViewsService;

    /**
     * defaultUserPassword is digested for new users whose DTO has no password; defaultGroup is a
     * group name used when none of a new user's selected groups resolve.
     */
    public void importConfiguration(List<ConfigurationDtoUser> usersDto,
                                    String defaultUserPassword,
                                    String defaultGroup,
                                    List<Position> importedPositions,
                                    List<User> importedUsers,
                                    List<DocumentClass> importedDocClasses,
                                    List<UserGroup> importedGroups,
                                    ConfigurationTransferAudit importAudit,
                                    boolean isOverrideMode) {
        // The snapshot is taken before the loop, so users created in this call are not in it, and
        // a user name repeated later in usersDto goes to createUser again.
        List<User> usersInBase = getUsersFromBase();
        List<UserGroup> groupsInBase = userGroupFinder.getAll();
        // The list returned by getAll must be mutable for this; imported groups can then be
        // resolved by name for new users.
        groupsInBase.addAll(importedGroups);
        if (CollectionUtils.isEmpty(usersDto)) {
            return;
        }
        for (ConfigurationDtoUser userDto : usersDto) {
            // The converted entity only carries incoming values; for an existing user, selected
            // fields are copied from it onto the stored entity.
            User user = ConfigurationDtoUserConverter.convertToEntity(userDto);
            Optional<User> userInBase = usersInBase
                    .stream()
                    .filter(u -> u.getUserName().equals(userDto.getUserName()))
                    .findAny();
            if (userInBase.isPresent()) {
                User existingUser = userInBase.get();
                // Without override mode an existing user is left unchanged and gets no audit
                // entry, but is still returned to the caller in importedUsers.
                if (isOverrideMode) {
                    // Active status goes through the service's activate and deactivate calls;
                    // updateUser below copies no active flag.
                    updateUserActiveStatus(existingUser, user);
                    updateUser(existingUser, user);
                    log.trace("[CONFIG TRANSFER] User {} updated", userDto.getUserName());

                    assignGroupsToExistingUser(existingUser, userDto);
                    // Each section is deleted before it is re-added, so a selected but empty
                    // positions, views or rights section clears what the user had.
                    deleteExistingPositionsForUser(userDto);
                    assignPositionToUser(userDto, existingUser, importedPositions);
                    deleteExistingViewDocumentsForUser(userDto);
                    importViewDocuments(userDto, importedDocClasses);
                    deleteExistingRightsForUser(existingUser, userDto.getRights());
                    importRights(userDto);
                    importAudit.addElement(ConfigurationTransferAudit.ElementType.USERS, user.getUserName());
                }
                importedUsers.add(existingUser);
            } else {
                try {
                    // Group ids come from getGroupsIds, which can return an empty list when
                    // neither the selected groups nor the default group exist.
                    userService.createUser(user, getGroupsIds(userDto, groupsInBase, defaultGroup), new ArrayList<>());
                    log.trace("[CONFIG TRANSFER] User {} created", userDto.getUserName());
                    // Re-read by name with its groups so the steps below work on the stored user
                    // rather than the converted DTO entity.
                    user = userService.getUser(user.getUserName(), "groups");
                    importedUsers.add(user);
                    // When the DTO has a password, the value already on the re-read user is
                    // written back; otherwise the default password is digested through
                    // hashPassword, then written by reflection and saved by updateUser.
                    String userPassword = StringUtils.isNotBlank(userDto.getPassword()) ? user.getPassword() : hashPassword(defaultUserPassword);
                    setPassword(user, userPassword);
                    userService.updateUser(user);
                    assignPositionToUser(userDto, user, importedPositions);
                    importViewDocuments(userDto, importedDocClasses);
                    importRights(userDto);
                    importAudit.addElement(ConfigurationTransferAudit.ElementType.USERS, user.getUserName());
                } catch (UserAlreadyExistException | UserNotFoundException | GroupNotFoundException e) {
                    throw new IllegalArgumentException(e);
                }
            }
        }
    }

    /**
     * Only email, names, number, anonymous and MFA flags are copied; the user name, password,
     * active status and groups are handled elsewhere or not at all.
     */
    private void updateUser(User existingUser, User user) {
        existingUser.setEmail(user.getEmail());
        existingUser.setFirstName(user.getFirstName());
        existingUser.setLastName(user.getLastName());
        existingUser.setNumber(user.getNumber());
        existingUser.setAnonymous(user.isAnonymous());
        existingUser.setUseMfa(user.isUseMfa());
        userService.updateUser(existingUser);
    }

    private void assignGroupsToExistingUser(User userInBase, ConfigurationDtoUser importedUser) {
        List<ConfigurationDtoGroup> selectedGroups = importedUser.getUserGroups().getOnlySelectedElements();

        // An empty selection leaves current memberships untouched rather than removing every
        // group.
        if (selectedGroups.isEmpty()) {
            return;
        }

        List<String> newUserGroups = selectedGroups
                .stream()
                .map(ConfigurationDtoGroup::getName)
                .toList();
        try {
            userService.addUserToGroups(importedUser.getUserName(), newUserGroups);
            log.trace("[CONFIG TRANSFER] User {} assigned to groups {}", importedUser.getUserName(), String.join(",", newUserGroups));
            // Old groups are removed only after the new ones are added; userInBase.getGroups()
            // still holds the membership loaded by getUsersFromBase.
            removeOldUserGroups(userInBase, userInBase.getGroups(), newUserGroups);
        } catch (UserNotFoundException | GroupNotFoundException e) {
            throw new IllegalArgumentException(e);
        }
    }

    private void removeOldUserGroups(User existingUser, Set<UserGroup> oldGroups, List<String> newUserGroups) {
        if (CollectionUtils.isEmpty(oldGroups)) {
            return;
        }

        // Membership is compared by group name, not by id.
        List<String> oldGroupIds = oldGroups
                .stream()
                .map(UserGroup::getName)
                .collect(Collectors.toList());

        // Example: old groups [A, B, C] and new [B, D] leave [A, C] to be force-removed; D was
        // added just before.
        oldGroupIds.removeAll(newUserGroups);
        userService.forceRemoveUserFromGroups(existingUser.getUserName(), oldGroupIds);
        log.trace("[CONFIG TRANSFER] User {} has been removed from groups {}", existingUser.getUserName(), String.join(",", oldGroupIds));
        // Reloads the groups so the in-memory entity matches the stored membership after the
        // removal.
        existingUser.setGroups(userService.getUser(existingUser.getUserName(), "groups").getGroups());
    }

    private void deleteExistingPositionsForUser(ConfigurationDtoUser userDto) {
        // A missing or unselected positions section keeps the user's current positions.
        if (userDto.getPositions() == null || !userDto.getPositions().getMetadata().isSelected()) {
            return;
        }

        structureService.detachAllPositions(userDto.getUserName());
    }

    private void assignPositionToUser(ConfigurationDtoUser userDto, User user, List<Position> importedPositions) {
        if (userDto.getPositions() == null || !userDto.getPositions().getMetadata().isSelected()) {
            return;
        }

        List<String> newUserPositions = userDto.getPositions().getList().stream().map(ConfigurationDtoPosition::getSymbol).toList();


        for (String positionToAdd : newUserPositions) {

            // Every position symbol must be among importedPositions; one missing symbol throws
            // IllegalArgumentException after earlier positions in the list were already added.
            Position position = importedPositions
                    .stream()
                    .filter(ip -> ip.getSymbol().equals(positionToAdd))
                    .findFirst()
                    .orElseThrow(() -> new IllegalArgumentException("Position " + positionToAdd + " not exist in imported positions"));

            structureService.addPositionToUser(userDto.getUserName(), position.getId());
            log.trace("[CONFIG TRANSFER] User {} assigned to positions {}", userDto.getUserName(), String.join(",", position.getName()));
        }

        // Refreshes the entity's positions from the service after the additions.
        user.setPositions(userService.getUser(userDto.getUserName(), "positions").getPositions());
    }

    private void updateUserActiveStatus(User existingUser, User user) {
        // Activation or deactivation is called only when the flag actually changes.
        if(existingUser.isActive() == user.isActive()) {
            return;
        }
        if(user.isActive()) {
            userService.activateUser(existingUser.getUserName());
        } else {
            userService.deactivateUser(existingUser.getUserName());
        }
    }

    /**
     * Resolves selected group names to ids. Example: selected ["A", "X"] with only A present gives
     * [id of A]; selected ["X"] alone, or none selected, falls back to the default group; an
     * unknown default group gives an empty list.
     */
    private List<Long> getGroupsIds(ConfigurationDtoUser userDto, List<UserGroup> allGroups, String defaultGroupName) {
        if(userDto.getUserGroups().getOnlySelectedElements().isEmpty()) {
            return getDefaultGroupIds(allGroups, defaultGroupName);
        }
        List<String> userGroupsNames = userDto.getUserGroups().getOnlySelectedElements().stream().map(ConfigurationDtoGroup::getName).toList();
        List<Long> groupsIds = new ArrayList<>();
        for (String dtoGroupName : userGroupsNames) {
            allGroups
                    .stream()
                    .filter(userGroup -> userGroup.getName().equals(dtoGroupName))
                    .findFirst()
                    .ifPresent(userGroup -> groupsIds.add(userGroup.getObjectId()));
        }

        return groupsIds.size() > 0 ? groupsIds : getDefaultGroupIds(allGroups, defaultGroupName);
    }

    /**
     * A found default yields an immutable single-element list; otherwise a new empty ArrayList.
     */
    private List<Long> getDefaultGroupIds(List<UserGroup> allGroups, String defaultGroupName) {
        return allGroups
                .stream()
                .filter(group -> group.getName().equals(defaultGroupName))
                .findFirst()
                .map(defaultGroup -> Collections.singletonList(defaultGroup.getObjectId()))
                .orElseGet(ArrayList::new);
    }

    public List<User> getUsersFromBase() {
        DetachedCriteria dc = DetachedCriteria.forClass(User.class);
        // Joining groups loads memberships with the users, and DISTINCT_ROOT_ENTITY removes the
        // repeated User rows the join yields, one per group.
        dc.setFetchMode("groups", FetchMode.JOIN);
        dc.setResultTransformer(Criteria.DISTINCT_ROOT_ENTITY);
        return userFinder.findByCriteria(dc, null, null, false);
    }

    // Writes the stored password value directly into the entity field via reflection
    private void setPassword(User user, String password) {
        try {
            // getDeclaredField looks only at the runtime class itself, not its superclasses; any
            // failure here, including a missing field, becomes IllegalStateException.
            Field pass = user.getClass().getDeclaredField("password");
            pass.setAccessible(true);
            pass.set(user, password);
        } catch (Exception e) {
            throw new IllegalStateException("Change user password error");
        }
    }

    public void importSettings(ConfigurationDtoUser userDto, List<DocumentClass> importedDocClasses, List<Link> importedLinks, List<UserSearchViewTable> importedViews) {
        boolean settingsNotDefined = userDto.getSettings() == null || !userDto.getSettings().getMetadata().isSelected() || userDto.getSettings().getList().isEmpty();
        // Inactive users and missing, unselected or empty settings sections import nothing.
        if (settingsNotDefined || !userDto.getActive()) {
            return;
        }
        Map<String, String> settings = new HashMap<>();
        for (ConfigurationDtoUserSetting setting : userDto.getSettings().getList()) {
            String value = setting.getFieldValue();
            // Only defaultView is remapped from a name to an id, for example "docclass_Invoices"
            // with an imported class Invoices of id 42 becomes "docclass_42"; other settings are
            // copied as they are.
            if (setting.getFieldName().equals("defaultView")) {
                if (setting.getFieldValue().startsWith("docclass_")) {
                    String docClassName = setting.getFieldValue().replace("docclass_", "");
                    Optional<DocumentClass> docClass = importedDocClasses.stream().filter(dc -> dc.getName().equals(docClassName)).findFirst();
                    // A default view whose target is not among the imported entities is dropped,
                    // not stored with the old value.
                    if(!docClass.isPresent()) {
                        continue;
                    }
                    value = "docclass_" + docClass.get().getId().toString();
                } else if (setting.getFieldValue().startsWith("link_")) {
                    String linkName = setting.getFieldValue().replace("link_", "");
                    Optional<Link> link = importedLinks.stream().filter(l -> l.getName().equals(linkName)).findFirst();
                    if(!link.isPresent()) {
                        continue;
                    }
                    value = "link_" + link.get().getId().toString();
                } else if (setting.getFieldValue().startsWith("myview_")) {
                    String viewName = setting.getFieldValue().replace("myview_", "");
                    // A view name is valid only among public views or views owned by this user,
                    // and exactly one must match; zero or several matches drop the setting.
                    List<UserSearchViewTable> views = importedViews.stream().filter(v -> v.getViewName().equals(viewName) && (v.getAccessLevel().equals(ViewAccessLevel.PUBLIC) || v.getUserName().equals(userDto.getUserName()))).collect(Collectors.toList());
                    if(views.size() != 1) {
                        continue;
                    }
                    value = "myview_" + views.get(0).getId().toString();
                }
            }

            // A defaultView value with none of the three prefixes is stored unchanged.
            settings.put(setting.getFieldName(), value);
        }
        // All collected settings are saved in one call.
        userSettingsService.setUserSetting(userDto.getUserName(), settings);
        log.trace("[CONFIG TRANSFER] User {} settings added", userDto.getUserName());
    }

    private void deleteExistingViewDocumentsForUser(ConfigurationDtoUser userDto) {
        if (userDto.getDocumentViews() == null || !userDto.getDocumentViews().getMetadata().isSelected()) {
            return;
        }
        // Each of the user's current document views is deleted one by one by its id.
        documentViewsService.getDocumentViewsByUsername(userDto.getUserName()).forEach(documentView -> documentViewsService.deleteDocumentViewById(documentView.getId()));
    }


    private void importViewDocuments(ConfigurationDtoUser userDto, List<DocumentClass> importedDocClasses) {
        if (userDto.getDocumentViews() == null || !userDto.getDocumentViews().getMetadata().isSelected()) {
            return;
        }

        if (userDto.getDocumentViews().getList().isEmpty()) {
            return;
        }

        for(ConfigurationDtoDocumentView viewDto : userDto.getDocumentViews().getList()) {
            // The conversion is given the imported document classes, which the view's document
            // class is resolved against.
            DocumentViewsTable view = ConfigurationDtoDocumentViewConverter.convertToEntity(viewDto, importedDocClasses);
            // Saved through the static DocumentViewsMethods call rather than through
            // documentViewsService.
            DocumentViewsMethods.addDocumentView(view);
            log.trace("[CONFIG TRANSFER] User {} document view {} added", userDto.getUserName(), view.getDocument_view_name());
        }
    }

    /**
     * Rights are read over a JDBC connection, then deleted in a Hibernate transaction. Only rights
     * of type 0 whose level counts as a system right are deleted; other rights remain. The rights
     * tree is cleared afterwards even when nothing matched.
     */
    protected void deleteExistingRightsForUser(User user, ConfigurationDtoRightsContainer rightsContainer) {
        if (rightsContainer == null || !rightsContainer.getMetadata().isSelected()) {
            return;
        }

        Map<String, Right> rights = TransactionWrapper.get().doInJdbcConnection(connection -> {
            try {
                return Authorization.getResourceRights(connection, user.getUserName(), false);
            } catch (SQLException e) {
                throw new IllegalArgumentException(e);
            }
        });

        TransactionWrapper.get().doInHibernateTransaction(session -> {
            rights.values().stream()
                    .filter(right -> right.getType() == 0)
                    .filter(right -> ConfigurationDtoRight.isSystemRight(right.getLevel()))
                    .forEach(right -> Authorization.deleteRight(session, right.getLevel(), user.getUserName(), false));
            Authorization.clearRightsTree(session, user.getUserName());
        });
    }

    private void importRights(ConfigurationDtoUser userDto) {
        if (userDto.getRights() == null || !userDto.getRights().getMetadata().isSelected() || userDto.getRights().getList().isEmpty()) {
            return;
        }

        // Only the rights list is passed on; the user name is not given to this call.
        importRights.importRights(userDto.getRights().getList());
    }

    /**
     * SneakyThrows lets checked exceptions from passwordDigest propagate without being declared.
     */
    @SneakyThrows
    private String hashPassword(String rawPassword) {
        return MiscUtilities.passwordDigest(rawPassword);
    }
}
