/*
 * Imports users from an exported configuration and links them to the groups, positions, document
 * classes and system rights produced by earlier import steps. Each DTO is matched by exact user
 * name against users loaded with their groups, and a matched user is added to the imported list. A
 * new user is created with group ids resolved from the selected groups or a default group, then
 * reloaded and given a password. It is then attached to imported positions, given its missing
 * document views and rights, and audited under USERS. Settings are imported separately by
 * importSettings, which rewrites default-view references into ids of imported entities.
 */
package com.valdador.pwfl.configuration.imports.user;

import com.talrarex.database.UserSearchViewTable;
import com.talrarex.database.documentViews.DocumentViewsMethods;
import com.talrarex.database.documentViews.DocumentViewsTable;
import com.valdador.pwfl.administration.structure.Position;
import com.valdador.pwfl.administration.structure.StructureService;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserFinder;
import com.valdador.pwfl.administration.user.UserGroup;
import com.valdador.pwfl.administration.user.UserGroupFinder;
import com.valdador.pwfl.administration.user.UserService;
import com.valdador.pwfl.administration.user.UserSettingsService;
import com.valdador.pwfl.administration.user.exception.GroupNotFoundException;
import com.valdador.pwfl.administration.user.exception.UserAlreadyExistException;
import com.valdador.pwfl.administration.user.exception.UserNotFoundException;
import com.valdador.pwfl.archive.DocumentClass;
import com.valdador.pwfl.archive.Link;
import com.valdador.pwfl.configuration.audit.ConfigurationTransferAudit;
import com.valdador.pwfl.configuration.converters.user.ConfigurationDtoUserConverter;
import com.valdador.pwfl.configuration.workflow.process.ConfigurationDtoDocumentViewConverter;
import com.valdador.pwfl.configuration.dto.structure.ConfigurationDtoPosition;
import com.valdador.pwfl.configuration.dto.user.ConfigurationDtoGroup;
import com.valdador.pwfl.configuration.dto.user.ConfigurationDtoUser;
import com.valdador.pwfl.configuration.dto.user.ConfigurationDtoUserSetting;
import com.valdador.pwfl.configuration.dto.workflow.process.ConfigurationDtoDocumentView;
import com.valdador.pwfl.configuration.imports.right.ConfigurationImportSystemRights;
import com.valdador.pwfl.configuration.imports.workflow.process.ConfigurationImportProcessDocumentViews;
import com.valdador.pwfl.view.ViewAccessLevel;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import lombok.SneakyThrows;
import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.enhydra.shark.utilities.MiscUtilities;
import org.hibernate.Criteria;
import org.hibernate.FetchMode;
import org.hibernate.criterion.DetachedCriteria;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ConfigurationImportUsers {

    @Autowired
    private UserFinder userFinder;
    @Autowired
    private UserService userService;
    @Autowired
    private StructureService structureService;
    @Autowired
    private UserSettingsService userSettingsService;
    @Autowired
    private ConfigurationImportSystemRights importRights;
    @Autowired
    private UserGroupFinder userGroupFinder;

    /**
     * The imported* lists other than importedUsers serve only as lookups, and importedUsers is
     * filled in place. defaultUserPassword is used when a DTO has a blank password, and
     * defaultGroup when none of the selected groups resolves to an id.
     */
    public void importConfiguration(List<ConfigurationDtoUser> usersDto, String defaultUserPassword, String defaultGroup,
                                    List<Position> importedPositions, List<User> importedUsers,
                                    List<DocumentClass> importedDocClasses, List<UserGroup> importedGroups,
                                    ConfigurationTransferAudit importAudit) {
        // Loaded once before the loop, so a user created in this call is not found by a later DTO
        // with the same name.
        List<User> usersInBase = getUsersFromBase();
        List<UserGroup> groupsInBase = userGroupFinder.getAll();
        // Groups from the group import are appended to the finder's result. A group present in
        // both lists appears twice, and getGroupsIds takes the first match, which is the one from
        // the finder.
        groupsInBase.addAll(importedGroups);
        if (CollectionUtils.isNotEmpty(usersDto)) {
            // Views with a blank process definition id apply to all processes. They are read once
            // here and narrowed per user in importViewDocuments.
            List<DocumentViewsTable> viewsForAllProcesses = DocumentViewsMethods.getAllDocumentViews()
                    .stream()
                    .filter(dv -> StringUtils.isBlank(dv.getProc_def_id()))
                    .collect(Collectors.toList());

            for (ConfigurationDtoUser userDto : usersDto) {
                User user = ConfigurationDtoUserConverter.convertToEntity(userDto);
                Optional<User> userInBase = usersInBase.stream()
                        .filter(u -> u.getUserName().equals(userDto.getUserName()))
                        .findAny();
                if (userInBase.isPresent()) {
                    userDto.getMetadata().setCanBeOverride(false);
                    if (userDto.getMetadata().isCanBeOverride()) {
                        boolean wasActive = userInBase.get().isActive();
                        userInBase.get().setActive(user.isActive());
                        userInBase.get().setEmail(user.getEmail());
                        userInBase.get().setFirstName(user.getFirstName());
                        userInBase.get().setLastName(user.getLastName());
                        userInBase.get().setNumber(user.getNumber());
                        userInBase.get().setPassword(user.getPassword());
                        userInBase.get().setAnonymous(user.isAnonymous());
                        userService.updateUser(userInBase.get());
                        importedUsers.add(userInBase.get());
                        assignGroupsToExistUser(userDto, userInBase.get());
                        assignPositionToUser(userDto, userInBase.get(), importedPositions);
                        if (wasActive != user.isActive()) {
                            if (!user.isActive()) {
                                userService.deactivateUser(userInBase.get().getUserName());
                            } else {
                                userService.activateUser(userInBase.get().getUserName());
                            }
                        }
                        importViewDocuments(userDto, viewsForAllProcesses, importedDocClasses);
                        importRights(userDto);
                    } else {
                        importedUsers.add(userInBase.get());
                    }
                } else {
                    try {
                        userService.createUser(user, getGroupsIds(userDto, groupsInBase, defaultGroup), new ArrayList<>());
                        // Reloaded with its groups so the later updateUser and position steps act
                        // on the stored entity.
                        user = userService.getUser(user.getUserName(), "groups");
                        importedUsers.add(user);
                        // When the DTO has a password, the value already on the reloaded user is
                        // kept. Otherwise the default password is digested, so a blank DTO
                        // password with default "x" stores the digest of "x".
                        String userPassword = StringUtils.isNotBlank(userDto.getPassword())
                                ? user.getPassword() : hashPassword(defaultUserPassword);
                        // Assigned directly to the declared password field by reflection rather
                        // than through a setter, then persisted by the following updateUser.
                        setPassword(user, userPassword);
                        userService.updateUser(user);
                        assignPositionToUser(userDto, user, importedPositions);
                        importViewDocuments(userDto, viewsForAllProcesses, importedDocClasses);
                        importRights(userDto);
                        importAudit.addElement(ConfigurationTransferAudit.ElementType.USERS, user.getUserName());
                    } catch (UserAlreadyExistException | UserNotFoundException | GroupNotFoundException e) {
                        // Any of the three checked exceptions stops the whole import at the first
                        // failing new user.
                        throw new IllegalArgumentException(e);
                    }
                }
            }
        }
    }

    /**
     * Example: with selected groups A and B where only B is known, the result is [id of B]. If
     * none of the selected groups is known, or none is selected, the default group's id is used,
     * and if that name is also unknown the result is an empty list.
     */
    private List<Long> getGroupsIds(ConfigurationDtoUser userDto, List<UserGroup> allGroups, String defaultGroupName) {
        if (userDto.getUserGroups().getOnlySelectedElements().size() > 0) {
            List<String> userGroupsNames = userDto.getUserGroups().getOnlySelectedElements().stream()
                    .map(ConfigurationDtoGroup::getName).collect(Collectors.toList());

            List<Long> groupsIds = new ArrayList<>();
            for (String dtoGroupName : userGroupsNames) {
                Optional<UserGroup> group = allGroups.stream()
                        .filter(userGroup -> userGroup.getName().equals(dtoGroupName))
                        .findFirst();
                if (group.isPresent()) {
                    groupsIds.add(group.get().getObjectId());
                }
            }

            if (groupsIds.size() > 0) {
                return groupsIds;
            }
        }
        Optional<UserGroup> defaultGroup = allGroups.stream()
                .filter(group -> group.getName().equals(defaultGroupName))
                .findFirst();
        if (defaultGroup.isPresent()) {
            return Collections.singletonList(defaultGroup.get().getObjectId());
        }
        return new ArrayList<>();
    }

    /**
     * Makes membership follow the DTO's full group list rather than only its selected entries. It
     * adds every DTO group, removes stored groups that are not in that list, and then refreshes
     * the entity's groups from the service. Removal is skipped when the stored user has no groups.
     */
    private void assignGroupsToExistUser(ConfigurationDtoUser newUser, User userInBase) {
        List<String> newUserGroups = newUser.getUserGroups().getList().stream().map(ConfigurationDtoGroup::getName)
                .collect(Collectors.toList());
        try {
            userService.addUserToGroups(newUser.getUserName(), newUserGroups);
            if (userInBase != null && CollectionUtils.isNotEmpty(userInBase.getGroups())) {
                List<String> oldGroups = userInBase.getGroups()
                        .stream()
                        .map(UserGroup::getName)
                        .collect(Collectors.toList());
                oldGroups.removeAll(newUserGroups);
                userService.removeUserFromGroups(newUser.getUserName(), oldGroups);
                userInBase.setGroups(userService.getUser(newUser.getUserName(), "groups").getGroups());
            }
        } catch (UserNotFoundException | GroupNotFoundException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Current positions are detached whenever the user has any, even if the positions element is
     * absent or unselected. Each DTO position is then attached by symbol from importedPositions.
     * An unknown symbol throws IllegalArgumentException after any earlier positions in the list
     * have already been attached.
     */
    private void assignPositionToUser(ConfigurationDtoUser newUser, User user, List<Position> importedPositions) {
        if (user != null && CollectionUtils.isNotEmpty(user.getPositions())) {
            structureService.detachAllPositions(newUser.getUserName());
        }
        if (newUser.getPositions() != null && newUser.getPositions().getMetadata().isSelected()) {
            List<String> newUserPositions = newUser.getPositions().getList().stream()
                    .map(ConfigurationDtoPosition::getSymbol)
                    .collect(Collectors.toList());
            newUserPositions.forEach(p -> {
                Optional<Position> pos = importedPositions.stream().filter(ip -> ip.getSymbol().equals(p)).findFirst();
                if (pos.isPresent()) {
                    structureService.addPositionToUser(newUser.getUserName(), pos.get().getId());
                } else {
                    throw new IllegalArgumentException("Position " + p + "not exist in imported positions");
                }
            });
            if (user != null) {
                // Refreshes the passed entity so that its positions match what the service stored.
                user.setPositions(userService.getUser(newUser.getUserName(), "positions").getPositions());
            }
        }
    }

    /**
     * Fetches groups with a join so they can be read after the query. DISTINCT_ROOT_ENTITY
     * collapses the repeated rows the join produces, one per group of a user.
     */
    public List<User> getUsersFromBase() {
        DetachedCriteria dc = DetachedCriteria.forClass(User.class);
        dc.setFetchMode("groups", FetchMode.JOIN);
        dc.setResultTransformer(Criteria.DISTINCT_ROOT_ENTITY);
        return userFinder.findByCriteria(dc, null, null, false);
    }

    private void setPassword(User user, String password) {
        try {
            Field pass = user.getClass().getDeclaredField("password");
            pass.setAccessible(true);
            pass.set(user, password);
        } catch (Exception e) {
            throw new IllegalStateException("Change user password error");
        }
    }

    /**
     * Builds a name-to-value map from the settings and stores it with one call. Only defaultView
     * is rewritten: a docclass_, link_ or myview_ prefix followed by a name becomes that prefix
     * followed by the matching imported entity's id, so docclass_Invoices for a class with id 42
     * becomes docclass_42. An unmatched reference drops the setting, and every other value is
     * copied unchanged.
     */
    public void importSettings(ConfigurationDtoUser userDto, List<DocumentClass> importedDocClasses,
                               List<Link> importedLinks, List<UserSearchViewTable> importedViews) {
        if (userDto.getSettings() != null && userDto.getSettings().getMetadata().isSelected() && userDto.getSettings().getList().size() > 0) {
            Map<String, String> settings = new HashMap<>();
            for (ConfigurationDtoUserSetting setting : userDto.getSettings().getList()) {
                String value = setting.getFieldValue();
                if (setting.getFieldName().equals("defaultView")) {
                    if (setting.getFieldValue().startsWith("docclass_")) {
                        // replace strips every occurrence of the prefix, not only the leading one.
                        String docClassName = setting.getFieldValue().replace("docclass_", "");
                        Optional<DocumentClass> docClass = importedDocClasses.stream()
                                .filter(dc -> dc.getName().equals(docClassName))
                                .findFirst();
                        if (docClass.isPresent()) {
                            value = "docclass_" + docClass.get().getId().toString();
                        } else {
                            continue;
                        }
                    } else if (setting.getFieldValue().startsWith("link_")) {
                        String linkName = setting.getFieldValue().replace("link_", "");
                        Optional<Link> link = importedLinks.stream()
                                .filter(l -> l.getName().equals(linkName))
                                .findFirst();
                        if (link.isPresent()) {
                            value = "link_" + link.get().getId().toString();
                        } else {
                            continue;
                        }
                    } else if (setting.getFieldValue().startsWith("myview_")) {
                        String viewName = setting.getFieldValue().replace("myview_", "");
                        // A view qualifies by name when it is public or belongs to this user.
                        // Exactly one match is required, so zero or several matches drop the
                        // setting.
                        List<UserSearchViewTable> views = importedViews.stream().filter(v ->
                                v.getViewName().equals(viewName) && (v.getAccessLevel().equals(ViewAccessLevel.PUBLIC)
                                        || v.getUserName().equals(userDto.getUserName())))
                                .collect(Collectors.toList());
                        if (views.size() == 1) {
                            value = "myview_" + views.get(0).getId().toString();
                        } else {
                            continue;
                        }
                    }

                }
                settings.put(setting.getFieldName(), value);
            }
            // Called whenever a selected, non-empty settings element exists, even if every entry
            // was dropped and the map is empty.
            userSettingsService.setUserSetting(userDto.getUserName(), settings);
        }
    }

    /**
     * Only views that findDocumentView does not locate among this user's all-process views are
     * converted and added. Nothing is done unless the document views element is selected and
     * non-empty.
     */
    private void importViewDocuments(ConfigurationDtoUser userDto, List<DocumentViewsTable> viewsForAllProcesses,
                                     List<DocumentClass> importedDocClasses) {
        if (userDto.getDocumentViews() != null && userDto.getDocumentViews().getMetadata().isSelected()
                && userDto.getDocumentViews().getList().size() > 0) {
            List<DocumentViewsTable> userViewsForAllProcesses = viewsForAllProcesses
                    .stream()
                    .filter(uv -> uv.getUser_id().equals(userDto.getUserName()))
                    .collect(Collectors.toList());
            for (ConfigurationDtoDocumentView viewDto : userDto.getDocumentViews().getList()) {

                Optional<DocumentViewsTable> documentViewInBase = new ConfigurationImportProcessDocumentViews()
                        .findDocumentView(viewDto, userViewsForAllProcesses, importedDocClasses);
                if (documentViewInBase.isPresent()) {
                    viewDto.getMetadata().setCanBeOverride(false);
                    if (viewDto.getMetadata().isCanBeOverride()) {

                    }
                } else {
                    // Conversion resolves document classes against importedDocClasses.
                    DocumentViewsTable view = ConfigurationDtoDocumentViewConverter.convertToEntity(viewDto, importedDocClasses);
                    DocumentViewsMethods.addDocumentView(view);
                }
            }
        }
    }

    private void importRights(ConfigurationDtoUser userDto) {
        // Same rule as for groups: a rights element must exist, be non-empty and be selected, and
        // the size check runs first.
        if (userDto.getRights() != null && userDto.getRights().getList().size() > 0 && userDto.getRights().getMetadata().isSelected()) {
            importRights.importRights(userDto.getRights().getList());
        }
    }

    /**
     * SneakyThrows lets checked exceptions from passwordDigest propagate without a throws clause
     * or wrapping.
     */
    @SneakyThrows
    private String hashPassword(String rawPassword) {
        return MiscUtilities.passwordDigest(rawPassword);
    }

}
