/*
 * Imports search views from configuration-transfer DTOs, checking each one against the users,
 * groups and views already in the database. For each DTO the owner is checked first. A non-private
 * view whose owner is missing, but which has at least one share target that exists, is moved to
 * the admin user under a suffixed name. The view is then skipped, updated in place (override mode)
 * with its variables, protections and distinctions replaced, or created with those children
 * attached. Only protections whose target user or group exists are written. Each imported view is
 * recorded in the audit and returned.
 */
package com.valdador.pwfl.configuration.view;

import com.talrarex.database.AdvanceSearchVariableTable;
import com.talrarex.database.UserSearchViewProtectionTable;
import com.talrarex.database.UserSearchViewTable;
import com.valdador.plugin.framework.PluginsException;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserGroup;
import com.valdador.pwfl.configuration.audit.ConfigurationTransferAudit;
import com.valdador.pwfl.configuration.audit.ConfigurationTransferAudit.ElementType;
import com.valdador.pwfl.configuration.dto.view.ConfigurationDtoView;
import com.valdador.pwfl.configuration.dto.view.ConfigurationDtoViewProtection;
import com.valdador.pwfl.configuration.dto.view.ConfigurationDtoViewProtectionsContainer;
import com.valdador.pwfl.configuration.dto.view.ConfigurationDtoViewVariable;
import com.valdador.pwfl.configuration.dto.view.ConfigurationDtoViewVariableDistinguish;
import com.valdador.pwfl.configuration.dto.view.ConfigurationDtoViewVariablesContainer;
import com.valdador.pwfl.configuration.dto.view.ConfigurationDtoViewVariablesDistinguishContainer;
import com.valdador.pwfl.distinction.VariableDistinguishService;
import com.valdador.pwfl.search.SearchViewService;
import com.valdador.pwfl.view.ViewAccessLevel;
import com.valdador.pwfl.view.dao.userSearchViewTable.UserSearchViewTableDao;
import com.valdador.pwfl.view.dto.ViewDto;
import com.valdador.pwfl.view.service.advancedSearchVariables.AdvanceSearchVariableService;
import com.valdador.pwfl.view.service.viewProtection.ViewProtectionService;

import java.beans.ConstructorProperties;
import java.util.LinkedList;
import java.util.List;
import java.util.Optional;
import java.util.StringJoiner;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections.CollectionUtils;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

import static com.valdador.pwfl.view.ViewAccessLevel.PRIVATE;
import static com.valdador.pwfl.view.ViewAccessLevel.PUBLIC;
import static java.lang.Boolean.TRUE;

/**
 * Constructor injection is generated by Lombok, and the names in ConstructorProperties follow the
 * order of the five final fields.
 */
@Component
@Slf4j
@AllArgsConstructor(onConstructor_ = @ConstructorProperties({"viewProtectionService", "variableDistinguishService", "advanceSearchVariableService", "searchViewService", "viewDao"}))
public class ConfigurationImportViews {

    private final ViewProtectionService viewProtectionService;
    private final VariableDistinguishService variableDistinguishService;
    private final AdvanceSearchVariableService advanceSearchVariableService;
    private final SearchViewService searchViewService;
    private final UserSearchViewTableDao viewDao;

    // All creates, updates and deletes for the whole list run in one transaction. Returns the
    // created or updated entities in input order, and an empty list for null or empty input.
    @Transactional
    public List<UserSearchViewTable> importConfiguration(List<ConfigurationDtoView> viewsDto, List<User> usersInBase, List<UserGroup> groupsInBase, List<ViewDto> viewsInBase, ConfigurationTransferAudit importAudit, boolean isOverrideMode) {
        List<UserSearchViewTable> importedViews = new LinkedList<>();
        if (CollectionUtils.isEmpty(viewsDto))
            return importedViews;

        for (ConfigurationDtoView dto : viewsDto) {
            // The DTO is converted here. The result may already be renamed and given to admin, and
            // the DTO's protection list may have been changed to match.
            Optional<UserSearchViewTable> optionalView = ensureValidOwnerOrSkip(dto, usersInBase, groupsInBase, viewsInBase);
            if (optionalView.isEmpty()) {
                log.info("Skipping import of view '{}'", dto.getViewName());
                continue;
            }

            UserSearchViewTable view = optionalView.get();
            // The check uses the name and owner that may have been rewritten, so a reassigned view
            // is matched as "Name-owner" under admin.
            if (viewAlreadyExists(view, viewsInBase, usersInBase)) {
                if (!isOverrideMode) {
                    log.info("Skipping import of view '{}'", dto.getViewName());
                    continue;
                }
                // The lookup is repeated with the same name and owner that viewAlreadyExists just
                // found, so get() has a value here.
                long viewId = findView(view.getViewName(), view.getUserName(), viewsInBase).get().getId();
                updateView(viewId, view);
                // Each child set is deleted whether or not its section is selected, and is
                // re-imported only when it is. An unselected section therefore leaves the updated
                // view without those children.
                deleteExistingViewVariables(viewId);
                importViewVariables(viewId, dto.getVariables());
                deleteExistingViewProtections(viewId);
                importViewProtections(viewId, dto.getProtections(), usersInBase, groupsInBase);
                deleteExistingViewVariablesDistinguish(viewId);
                importViewVariablesDistinguish(viewId, dto.getVariableDistinguish());
                audit(importAudit, view);
                importedViews.add(view);
                continue;
            }

            // Only newly created views pass through this step, which turns a public view private
            // when none of its share targets exist.
            adjustAccessLevelIfNoResources(view, dto, usersInBase, groupsInBase);

            // The generated id returned by save is what links the variables, protections and
            // distinctions to the new row.
            Long viewId = searchViewService.save(view);
            log.trace("[CONFIG TRANSFER] View id = {} ({}) created", viewId, view.getViewName());

            importViewVariables(viewId, dto.getVariables());
            importViewProtections(viewId, dto.getProtections(), usersInBase, groupsInBase);
            importViewVariablesDistinguish(viewId, dto.getVariableDistinguish());
            audit(importAudit, view);
            importedViews.add(view);
        }

        return importedViews;
    }

    // Loads the stored entity and copies the imported fields onto it, so its id and any field not
    // listed keep their stored values.
    private void updateView(long viewId, UserSearchViewTable view) {
        UserSearchViewTable viewToUpdate = viewDao.get(viewId);
        viewToUpdate.setViewName(view.getViewName());
        viewToUpdate.setViewDescr(view.getViewDescr());
        viewToUpdate.setAccessLevel(view.getAccessLevel());
        viewToUpdate.setSource(view.getSource());
        viewToUpdate.setUserName(view.getUserName());
        viewToUpdate.setValues(view.getValues());
        viewToUpdate.setShowFormOnResult(view.getShowFormOnResult());
        viewToUpdate.setAcceptManyTasks(view.getAcceptManyTasks());
        viewToUpdate.setAcceptFromAllPages(view.getAcceptFromAllPages());
        viewToUpdate.setShowSearchResultOnResult(view.getShowSearchResultOnResult());
        viewToUpdate.setIconColor(view.getIconColor());
        viewToUpdate.setIconName(view.getIconName());
        viewToUpdate.setSearchFormModel(view.getSearchFormModel());
        viewToUpdate.setShowOnlyLatestActivityDetails(view.isShowOnlyLatestActivityDetails());
        searchViewService.update(viewToUpdate);
    }

    // Variables are fetched for the view and removed one at a time by their own ids.
    private void deleteExistingViewVariables(long viewId) {
        advanceSearchVariableService.getAdvanceSearchVariablesForView(viewId)
                .forEach(variable -> advanceSearchVariableService.deleteAdvanceSearchVariable(variable.getId()));
    }

    // Protections are removed one by one, like the variables above.
    private void deleteExistingViewProtections(long viewId) {
        viewProtectionService.getViewProtections(viewId)
                .forEach(protection -> viewProtectionService.deleteSearchViewProtection(protection.getId()));
    }

    // Distinctions are removed with a single bulk call keyed by view id.
    private void deleteExistingViewVariablesDistinguish(long viewId) {
        variableDistinguishService.deleteAllVariableDistinguishForView(viewId);
    }

    // Any access level other than PUBLIC is recorded as a private view.
    private void audit(ConfigurationTransferAudit audit, UserSearchViewTable view) {
        ElementType type = isPublicView(view.getAccessLevel())
                ? ElementType.VIEWS_PUBLIC
                : ElementType.VIEWS_PRIVATE;
        audit.addElement(type, view.getViewName());
    }

    // Returns true when there are no protections, or when none of them points at an existing user
    // or group. For example, shares to missing user "x" and missing group "g" give true, while one
    // share to an existing user gives false.
    private boolean noSharedResourcesImported(ConfigurationDtoViewProtectionsContainer container, List<User> users, List<UserGroup> groups) {
        if (container == null || CollectionUtils.isEmpty(container.getList()))
            return true;
        return container.getList().stream()
                .noneMatch(dto -> resourceImported(dto, users, groups));
    }

    // A match needs the owner to exist or the view to be public, plus a stored view with exactly
    // the same name and owner.
    private boolean viewAlreadyExists(UserSearchViewTable view, List<ViewDto> viewsInBase, List<User> usersInBase) {
        boolean ownerExists = userImported(view.getUserName(), usersInBase);
        return (ownerExists || isPublicView(view.getAccessLevel()))
               && findView(view.getViewName(), view.getUserName(), viewsInBase).isPresent();
    }

    // Returns the converted entity, or empty to skip the view. An existing owner is always
    // accepted. A private view, or a view with no existing share target, is skipped. Otherwise a
    // public "Sales" owned by a missing "jdoe" becomes "Sales-jdoe" owned by admin, unless admin
    // already has that name. Throws PluginsException if no user is named admin.
    private Optional<UserSearchViewTable> ensureValidOwnerOrSkip(ConfigurationDtoView dto, List<User> usersInBase, List<UserGroup> groupsInBase, List<ViewDto> viewsInBase) {
        UserSearchViewTable view = ConfigurationDtoViewConverter.convertToEntity(dto);
        String owner = dto.getUserName();

        if (userImported(owner, usersInBase))
            return Optional.of(view);

        if (isPrivateView(view.getAccessLevel()) || noSharedResourcesImported(dto.getProtections(), usersInBase, groupsInBase)) {
            log.info("Skipping view {}: owner '{}' and protections not found", dto.getViewName(), owner);
            return Optional.empty();
        }

        log.info("Assigning public view '{}' from missing user '{}' to admin", view.getViewName(), view.getUserName());

        Optional<User> admin = usersInBase.stream().filter(user -> "admin".equals(user.getUserName())).findFirst();
        if (admin.isEmpty())
            throw new PluginsException("Admin user does not exist");

        // The old owner's name is added as a suffix, so views of the same name from different
        // missing owners stay apart under admin.
        String newViewName = view.getViewName() + "-" + view.getUserName();
        if (findView(newViewName, "admin", viewsInBase).isPresent()) {
            log.warn("Admin view '{}' already exists. Skipping...", newViewName);
            return Optional.empty();
        } else {
            view.setUserName("admin");
            view.setViewName(newViewName);
            // Shares to admin are dropped because admin now owns the view. The protection
            // container is non-null and non-empty here, since noSharedResourcesImported returned
            // false.
            dto.getProtections().getList().removeIf(prot -> "admin".equals(prot.getShareUserId()));
            return Optional.of(view);
        }
    }

    // Only public views are demoted. Other access levels keep their value even when no share
    // target exists.
    private void adjustAccessLevelIfNoResources(UserSearchViewTable view, ConfigurationDtoView dto, List<User> usersInBase, List<UserGroup> groupsInBase) {
        if (isPublicView(view.getAccessLevel()) && noSharedResourcesImported(dto.getProtections(), usersInBase, groupsInBase)) {
            log.info("View '{}' type set to private. Shared resources not found: {}", view.getViewName(), formatProtectionsShareTargetsForLog(dto.getProtections()));
            view.setAccessLevel(PRIVATE);
        }
    }

    private boolean isPublicView(ViewAccessLevel accessLevel) {
        return PUBLIC == accessLevel;
    }

    private boolean isPrivateView(ViewAccessLevel accessLevel) {
        return PRIVATE == accessLevel;
    }

    // Name and owner must both match exactly, with case counted. findAny returns whichever match
    // the stream gives.
    private Optional<ViewDto> findView(String viewName, String userName, List<ViewDto> views) {
        return views.stream().filter(v -> v.getName().equals(viewName) && v.getOwnerUsername().equals(userName)).findAny();
    }

    // Nothing is saved when the container is null or its metadata is not selected. The view id is
    // stored as a string because setViewid takes one.
    private void importViewVariables(Long viewId, ConfigurationDtoViewVariablesContainer variablesDto) {
        if (variablesDto != null && variablesDto.getMetadata().isSelected()) {
            for (ConfigurationDtoViewVariable varDto : variablesDto.getList()) {
                AdvanceSearchVariableTable viewVar = ConfigurationDtoViewVariableConverter.convertToEntity(varDto);
                viewVar.setViewid(viewId.toString());
                advanceSearchVariableService.save(viewVar);
                log.trace("[CONFIG TRANSFER] View id = {} variable {} created", viewId, varDto.getName());
            }
        }
    }

    // Only a selected, non-null container is imported. Each entry is then checked on its own.
    private void importViewProtections(Long viewId, ConfigurationDtoViewProtectionsContainer protectionsDto, List<User> importedUsers, List<UserGroup> importedGroups) {
        if (protectionsDto != null && protectionsDto.getMetadata().isSelected()) {
            for (ConfigurationDtoViewProtection viewProtectionDto : protectionsDto.getList()) {
                importViewProtection(viewId, viewProtectionDto, importedUsers, importedGroups);
            }
        }
    }

    // A protection whose target user or group does not exist is dropped without any log entry.
    private void importViewProtection(Long viewId, ConfigurationDtoViewProtection viewProtDto, List<User> usersInBase, List<UserGroup> groupsInBase) {
        if (resourceImported(viewProtDto, usersInBase, groupsInBase)) {
            UserSearchViewProtectionTable viewProt = ConfigurationDtoViewProtectionConverter.convertToEntity(viewProtDto);
            viewProt.setViewId(viewId);
            viewProtectionService.addViewProtection(viewProt);
            log.trace("[CONFIG TRANSFER] View protection {} - {} ({}) added to view id = {} ",
                    viewProtDto.getPermissionLevel(), viewProtDto.getShareUserId(), "true".equals(viewProtDto.getIsGroup()) ? "group" : "user", viewId);
        }
    }

    // Each distinction is saved in its own try block, so one failing entry is logged at trace
    // level and the rest still import.
    private void importViewVariablesDistinguish(Long viewId, ConfigurationDtoViewVariablesDistinguishContainer variableDistinguishDto) {
        if (variableDistinguishDto != null && variableDistinguishDto.getMetadata().isSelected()) {
            for (ConfigurationDtoViewVariableDistinguish varDistDto : variableDistinguishDto.getList()) {
                try {
                    variableDistinguishService.saveDistinction(ConfigurationDtoViewVariableDistinguishConverter.convertToDistinction(varDistDto, viewId));
                    log.trace("[CONFIG TRANSFER] View id = {} variable distinguish for variable {} added", viewId, varDistDto.getVariableName());
                } catch (Exception e) {
                    log.trace("[CONFIG TRANSFER] View id = {} variable distinguish for variable {} skipped. Exception:", viewId, varDistDto.getVariableName(), e);
                }
            }
        }
    }

    // A protection counts as importable when its id names an existing group (for group entries
    // only) or an existing user. A group entry whose group is missing falls back to a user lookup
    // with the same id.
    private boolean resourceImported(ConfigurationDtoViewProtection viewProt, List<User> usersInBase, List<UserGroup> groupsInBase) {
        if ("true".equals(viewProt.getIsGroup()) && groupImported(viewProt.getShareUserId(), groupsInBase))
            return true;
        return userImported(viewProt.getShareUserId(), usersInBase);
    }

    // Usernames are compared with equals, so the match is exact and case-sensitive.
    private boolean userImported(String userName, List<User> usersInBase) {
        return usersInBase.stream().anyMatch(u -> u.getUserName().equals(userName));
    }

    private boolean groupImported(String groupName, List<UserGroup> groupsInBase) {
        return groupsInBase.stream().anyMatch(g -> g.getName().equals(groupName));
    }

    // Builds a log fragment such as "groups: ops, hr users: jdoe". Null share ids are left out,
    // empty sides are omitted, and with no protections it returns an empty string.
    private String formatProtectionsShareTargetsForLog(ConfigurationDtoViewProtectionsContainer protections) {
        if (protections == null || CollectionUtils.isEmpty(protections.getList())) {
            return "";
        }
        List<String> groupShareIds = new LinkedList<>();
        List<String> userShareIds = new LinkedList<>();
        for (ConfigurationDtoViewProtection p : protections.getList()) {
            String shareUserId = p.getShareUserId();
            if (shareUserId == null) {
                continue;
            }
            if ("true".equals(p.getIsGroup())) {
                groupShareIds.add(shareUserId);
            } else {
                userShareIds.add(shareUserId);
            }
        }
        StringJoiner parts = new StringJoiner(" ");
        if (!groupShareIds.isEmpty()) {
            parts.add("groups: " + String.join(", ", groupShareIds));
        }
        if (!userShareIds.isEmpty()) {
            parts.add("users: " + String.join(", ", userShareIds));
        }
        return parts.toString();
    }
}
