/*
 * Reads, grants and revokes the module permissions of users and groups by turning PermissionType
 * values into right paths built with RightTreeBuilder and passing them to Authorization. Reading
 * lists, per right path, the resources that hold it and merges them into one Permissions object
 * per ResourceId. Writing sorts the requested types by a permission tree that is rebuilt on each
 * call from localized messages and system parameters. Three system parameters switch optional
 * entries on in both the tree and the read path, so the two stay in step. Writes that get past
 * their checks end by clearing the document search cache entirely and the dashboard cache for the
 * affected resource, except a deletion whose right removal reports false.
 */
package com.valdador.pwfl.administration.permissions;

import com.talrarex.database.authorization.RightTreeBuilder;
import com.talrarex.util.Authorization;
import com.valdador.pwfl.administration.configuration.DefinedSystemParameter;
import com.valdador.pwfl.administration.configuration.SystemPropertiesBean;
import com.valdador.pwfl.administration.permissions.exception.DeleteAdminPermissionException;
import com.valdador.pwfl.administration.permissions.exception.EmptyPropertyPermissionException;
import com.valdador.pwfl.archive.DocumentProtectionService;
import com.valdador.pwfl.archive.DocumentSearchCache;
import com.valdador.pwfl.dashboard.internal.UserSystemDashboardCache;
import com.valdador.pwfl.i18n.MessageHelperBean;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;
import lombok.SneakyThrows;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.ListUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;

/**
 * Spring service. Lombok generates a constructor that takes the five final fields in declaration
 * order, and Spring injects the collaborators through it.
 */
@Service
@AllArgsConstructor
public class PermissionsServiceImpl implements PermissionsService {

    /**
     * Supplies the three boolean parameters that gate the optional user account, views and
     * statistics entries. It is read on every tree build and every permission lookup, so a change
     * takes effect on the next call.
     */
    private final SystemPropertiesBean systemProperties;
    private final MessageHelperBean messageHelper;
    /**
     * Used by addPermissions and by full deletion to drop a resource's document protection
     * entries.
     */
    private final DocumentProtectionService documentProtectionService;
    /**
     * Cleared entirely after each permission change, unlike the dashboard cache below, which is
     * cleared per resource.
     */
    private final DocumentSearchCache documentSearchCache;
    private final UserSystemDashboardCache userSystemDashboardCache;


    /**
     * Queries Authorization for every right path twice, once for users and once for groups, so
     * each call reads all permissions.
     */
    @Override
    public List<Permissions> getPermissions() {
        List<Permissions> permissionsForUsers = resolvePermissionsForUsers();
        List<Permissions> permissionsForGroups = resolvePermissionsForGroups();

        // ListUtils.union copies user entries first and group entries after them into a new list.
        // Order within each half follows HashMap iteration and is unspecified.
        return ListUtils.union(permissionsForUsers, permissionsForGroups);
    }

    @Override
    public List<PermissionType> getPermissionTypesForResourceId(ResourceId resourceId) {
        // Rebuilds all permissions and takes the first entry whose ResourceId equals the given
        // one, searching users before groups. An unknown resource yields an empty list, not an
        // exception.
        return getPermissions().stream()
                .filter(permissions -> permissions.getResourceId().equals(resourceId)).findFirst()
                .map(this::mapPermissionsToPermissionTypesList)
                .orElse(Collections.emptyList());
    }

    /**
     * Turns the boolean flags back into types in the fixed order of these calls, not in tree
     * order. It checks the same sixteen types that setPermissionBasedOnType sets.
     */
    private List<PermissionType> mapPermissionsToPermissionTypesList(Permissions permissions) {
        List<PermissionType> result = new ArrayList<>();

        addPermissionTypeIfPresent(permissions::isSystem, PermissionType.SYSTEM, result);
        addPermissionTypeIfPresent(permissions::isAdmin, PermissionType.SYSTEM_ADMIN, result);
        addPermissionTypeIfPresent(permissions::isArchive, PermissionType.ARCHIVE, result);
        addPermissionTypeIfPresent(permissions::isDocClasses, PermissionType.DOC_CLASSES, result);
        addPermissionTypeIfPresent(permissions::isLink, PermissionType.LINKS, result);
        addPermissionTypeIfPresent(permissions::isWorkflow, PermissionType.WORKFLOW, result);
        addPermissionTypeIfPresent(permissions::isCreateProcess, PermissionType.PROCESSES_CREATE, result);
        addPermissionTypeIfPresent(permissions::isSearchProcess, PermissionType.PROCESSES_VIEW, result);
        addPermissionTypeIfPresent(permissions::isStats, PermissionType.STATS, result);
        addPermissionTypeIfPresent(permissions::isHistory, PermissionType.HISTORY, result);
        addPermissionTypeIfPresent(permissions::isCalendar, PermissionType.CALENDAR, result);
        addPermissionTypeIfPresent(permissions::isReports, PermissionType.REPORTS, result);
        addPermissionTypeIfPresent(permissions::isUserAccount, PermissionType.USER_ACCOUNT, result);
        addPermissionTypeIfPresent(permissions::isPlugins, PermissionType.PLUGINS, result);
        addPermissionTypeIfPresent(permissions::isViews, PermissionType.VIEWS, result);
        addPermissionTypeIfPresent(permissions::isHideSystemDashboard, PermissionType.HIDE_SYSTEM_DASHBOARD, result);

        return result;
    }

    private void addPermissionTypeIfPresent(BooleanSupplier condition,
                                            PermissionType permissionType,
                                            List<PermissionType> result) {
        if (condition.getAsBoolean()) {
            result.add(permissionType);
        }
    }

    /**
     * Builds a fresh tree with two roots on each call: SYSTEM with its subtree, then
     * HIDE_SYSTEM_DASHBOARD as a childless sibling. Optional nodes depend on system parameters
     * read at that moment, so addPermissions sorts by the configuration current at the time of the
     * call.
     */
    @Override
    public List<PermissionTreeNode> getTree() {
        List<PermissionTreeNode> tree = new ArrayList<>();

        tree.add(PermissionTreeNode.builder()
                .permissionType(PermissionType.SYSTEM)
                .name(messageHelper.getMessage("System"))
                .children(getSystemSubtree())
                .build());
        tree.add(PermissionTreeNode.builder()
                .permissionType(PermissionType.HIDE_SYSTEM_DASHBOARD)
                .name(messageHelper.getMessage("Ukryj_pulpit_systemowy"))
                .build());

        return tree;
    }

    /**
     * Grants the right path of each requested type to the resource. A null or empty list is
     * rejected with EmptyPropertyPermissionException before anything is written. Unlike in
     * editPermissions, a blank resource name is not checked here.
     */
    @Override
    public void addPermissions(ResourceId resourceId, List<PermissionType> permissionTypes) {
        if (CollectionUtils.isEmpty(permissionTypes)) {
            throw new EmptyPropertyPermissionException("permissionTypes",
                    messageHelper.getMessage("Nie_zdefiniowano_wymaganego_pola",
                            new Object[]{messageHelper.getMessage("Moduly_systemu")}));
        }

        String resource = resourceId.resourceName();
        boolean isGroup = resourceId.isGroup();
        // Sorts by pre-order tree position. Example with statistics enabled: [DOC_CLASSES, SYSTEM,
        // ARCHIVE] becomes [SYSTEM, ARCHIVE, DOC_CLASSES].
        List<PermissionType> orderedPermissionTypes = orderPermissionTypesByTree(permissionTypes, getTree());

        // Reversing puts descendants ahead of their ancestors, so the example is granted as
        // DOC_CLASSES, ARCHIVE, SYSTEM. Types missing from the tree sorted last and are therefore
        // granted first. Changing this step changes the order in which Authorization.addRight
        // receives child and parent paths.
        Collections.reverse(orderedPermissionTypes);
        orderedPermissionTypes.forEach(permissionType -> {
            Authorization.addRight(permissionType.getPath(), resource, isGroup);

            // Granting DOC_CLASSES also deletes the resource's document protection entries, right
            // after that right is added. A duplicate DOC_CLASSES in the input repeats both calls.
            if (permissionType.equals(PermissionType.DOC_CLASSES)) {
                documentProtectionService.deleteByResource(resource, isGroup);
            }
        });

        // The caches are cleared only after every right is written. An exception thrown inside the
        // loop keeps the grants made before it and skips the clearing.
        documentSearchCache.invalidateAll();
        userSystemDashboardCache.invalidateForResource(resource, isGroup);
    }

    /**
     * Sorts the requested types by their index in the flattened tree. A type absent from the tree,
     * such as STATS while SHOW_STATISTICS is off, gets Integer.MAX_VALUE and sorts after all
     * others. Stream sorting is stable here, so ties keep their input order and duplicates are
     * kept.
     */
    private List<PermissionType> orderPermissionTypesByTree(List<PermissionType> permissionTypes,
                                                            List<PermissionTreeNode> tree) {
        List<PermissionType> treeOrder = collectPermissionTypesInTreeOrder(tree);
        Map<PermissionType, Integer> orderMap = new EnumMap<>(PermissionType.class);

        for (int i = 0; i < treeOrder.size(); i++) {
            orderMap.put(treeOrder.get(i), i);
        }

        return permissionTypes.stream()
                .sorted(Comparator.comparing(permissionType -> orderMap.getOrDefault(permissionType, Integer.MAX_VALUE)))
                .collect(Collectors.toList());
    }

    /**
     * Flattens the nodes depth-first in pre-order: a node's type, then its children's types, then
     * the next sibling. A null list gives an empty result, and a node without a type contributes
     * only its children.
     */
    private List<PermissionType> collectPermissionTypesInTreeOrder(List<PermissionTreeNode> nodes) {
        List<PermissionType> result = new ArrayList<>();

        if (nodes == null) {
            return result;
        }

        for (PermissionTreeNode node : nodes) {
            if (node.getPermissionType() != null) {
                result.add(node.getPermissionType());
            }

            if (node.getChildren() != null && !node.getChildren().isEmpty()) {
                result.addAll(collectPermissionTypesInTreeOrder(node.getChildren()));
            }
        }

        return result;
    }

    /**
     * Makes the given list the resource's new set of types. Types the resource holds but are not
     * requested are revoked here, and the requested ones are passed to addPermissions.
     */
    @Override
    public void editPermissions(ResourceId resourceId, List<PermissionType> permissionTypes) {
        // StringUtils.isBlank also treats a null name as blank, so both cases fail here before any
        // read or write.
        if (StringUtils.isBlank(resourceId.resourceName())) {
            throw new EmptyPropertyPermissionException("resourceName",
                    messageHelper.getMessage("Nie_zdefiniowano_wymaganego_pola",
                            new Object[]{messageHelper.getMessage("Nazwa_uzytkownika_grupy")}));
        }

        // The held types come from a fresh full read. A resource with no rights yet starts from an
        // empty set, so nothing is revoked for it.
        List<PermissionType> existingPermissionTypes = getPermissionTypesForResourceId(resourceId);

        // Example: held [SYSTEM, ARCHIVE, REPORTS] and requested [SYSTEM, PLUGINS] give [ARCHIVE,
        // REPORTS] to remove.
        List<PermissionType> permissionTypesToRemove = existingPermissionTypes.stream()
                .filter(permissionType -> !permissionTypes.contains(permissionType))
                .toList();

        // The removal list only holds types missing from the request, so this filter keeps every
        // requested type. In the example both SYSTEM and PLUGINS reach addPermissions, so SYSTEM,
        // which is already held, is granted again.
        List<PermissionType> permissionTypesToAdd = permissionTypes.stream()
                .filter(permissionType -> !permissionTypesToRemove.contains(permissionType))
                .toList();

        String resource = resourceId.resourceName();
        boolean isGroup = resourceId.isGroup();

        // SYSTEM_ADMIN cannot be taken from a resource named admin in any letter case, whether it
        // is a user or a group. The exception is thrown before any right is deleted.
        if (!permissionTypesToRemove.isEmpty() && resource.equalsIgnoreCase("admin")
                && permissionTypesToRemove.contains(PermissionType.SYSTEM_ADMIN)) {
            throw new DeleteAdminPermissionException(messageHelper.getMessage("Usuwanie_uprawnienia_admina"));
        }

        // Revoking runs before granting, in the order returned by
        // mapPermissionsToPermissionTypesList. The boolean results of deleteRight are ignored
        // here.
        permissionTypesToRemove.forEach(permissionType -> {
            Authorization.deleteRight(permissionType.getPath(), resource, isGroup);
        });

        // An empty request skips this call, which would otherwise throw, so every held right is
        // revoked. When the call runs, addPermissions also clears both caches, so they are cleared
        // twice.
        if (!permissionTypesToAdd.isEmpty()) {
            addPermissions(resourceId, permissionTypesToAdd);
        }

        documentSearchCache.invalidateAll();
        userSystemDashboardCache.invalidateForResource(resource, isGroup);
    }

    /**
     * Revokes the SYSTEM and HIDE_SYSTEM_DASHBOARD rights of a resource, either outright or
     * sparing the paths found by getExcludedPermissions. Returns whether Authorization reported
     * success for both.
     */
    @Override
    public boolean deletePermission(ResourceId resourceId, boolean deletePartialPermissions) {
        String resource = resourceId.resourceName();
        boolean isGroup = resourceId.isGroup();
        boolean result;

        // Any resource named admin, ignoring case, is refused before anything is touched, whatever
        // the value of isGroup.
        if (resource.equalsIgnoreCase("admin")) {
            throw new DeleteAdminPermissionException(messageHelper.getMessage("Usuwanie_wszytkich_uprawnien_admina"));
        }

        // true deletes without exclusions and clears document protection. false keeps the paths
        // listed by getExcludedPermissions.
        result = deletePartialPermissions
                ? deleteWithPartialPermissions(resource, isGroup)
                : deleteWithoutPartialPermissions(resource, isGroup);
        // On a false result the caches stay as they are, even if part of the removal has already
        // happened.
        if (!result) {
            return false;
        }

        documentSearchCache.invalidateAll();
        userSystemDashboardCache.invalidateForResource(resource, isGroup);

        return true;
    }

    /**
     * Deletes both root paths with no exclusions, then the document protection entries. The &&
     * short-circuits: if deleting SYSTEM reports false, HIDE_SYSTEM_DASHBOARD is not deleted, yet
     * the protection entries are still removed and false is returned.
     */
    private boolean deleteWithPartialPermissions(String resource, boolean isGroup) {
        boolean result = Authorization.deleteRight(PermissionType.SYSTEM.getPath(), resource, isGroup)
                        && Authorization.deleteRight(PermissionType.HIDE_SYSTEM_DASHBOARD.getPath(), resource, isGroup);
        documentProtectionService.deleteByResource(resource, isGroup);

        return result;
    }

    /**
     * Runs the same two deletions, but the SYSTEM deletion receives the exclusion list as an
     * array, and an empty list becomes an empty array. Document protection entries are not touched
     * on this branch, and the same short-circuit applies.
     */
    private boolean deleteWithoutPartialPermissions(String resource, boolean isGroup) {
        // The exclusions are computed from the resource's current rights before anything is
        // deleted.
        List<String> excludedPermissions = getExcludedPermissions(resource, isGroup);
        return Authorization.deleteRight(PermissionType.SYSTEM.getPath(),
                resource, isGroup, excludedPermissions.toArray(String[]::new))
                && Authorization.deleteRight(PermissionType.HIDE_SYSTEM_DASHBOARD.getPath(), resource, isGroup);
    }

    @SneakyThrows
    private List<String> getExcludedPermissions(String resource, boolean isGroup) {
        List<PermissionCheck> checks = List.of(
                new PermissionCheck(
                        RightTreeBuilder.builder()
                                .system()
                                .archive()
                                .docClasses()
                                .build(),
                        Authorization.checkRight(
                                RightTreeBuilder.builder()
                                        .system()
                                        .archive()
                                        .docClasses()
                                        .build(),
                                resource, isGroup, true)
                ),
                new PermissionCheck(
                        RightTreeBuilder.builder()
                                .system()
                                .archive()
                                .links()
                                .build(),
                        Authorization.checkRight(
                                RightTreeBuilder.builder()
                                        .system()
                                        .archive()
                                        .links()
                                        .build(),
                                resource, isGroup, true)
                ),
                new PermissionCheck(
                        RightTreeBuilder.builder()
                                .system()
                                .workflow()
                                .processes()
                                .view()
                                .build(),
                        Authorization.checkRight(
                                RightTreeBuilder.builder()
                                        .system()
                                        .workflow()
                                        .processes()
                                        .view()
                                        .build(),
                                resource, isGroup, true)
                ),
                new PermissionCheck(
                        RightTreeBuilder.builder()
                                .system()
                                .workflow()
                                .processes()
                                .create()
                                .build(),
                        Authorization.checkRight(
                                RightTreeBuilder.builder()
                                        .system()
                                        .workflow()
                                        .processes()
                                        .create()
                                        .build(),
                                resource, isGroup, true)
                ),
                new PermissionCheck(
                        RightTreeBuilder.builder()
                                .system()
                                .workflow()
                                .processes()
                                .delete()
                                .build(),
                        Authorization.checkRight(
                                RightTreeBuilder.builder()
                                        .system()
                                        .workflow()
                                        .processes()
                                        .delete()
                                        .build(),
                                resource, isGroup, true)
                ),
                new PermissionCheck(
                        RightTreeBuilder.builder()
                                .system()
                                .workflow()
                                .processes()
                                .stats()
                                .build(),
                        Authorization.checkRight(
                                RightTreeBuilder.builder()
                                        .system()
                                        .workflow()
                                        .processes()
                                        .stats()
                                        .build(),
                                resource, isGroup, true)
                ),
                new PermissionCheck(
                        RightTreeBuilder.builder()
                                .system()
                                .workflow()
                                .processes()
                                .history()
                                .build(),
                        Authorization.checkRight(
                                RightTreeBuilder.builder()
                                        .system()
                                        .workflow()
                                        .processes()
                                        .history()
                                        .build(),
                                resource, isGroup, true)
                ),
                new PermissionCheck(
                        RightTreeBuilder.builder()
                                .system()
                                .workflow()
                                .processes()
                                .historyComments()
                                .build(),
                        Authorization.checkRight(
                                RightTreeBuilder.builder()
                                        .system()
                                        .workflow()
                                        .processes()
                                        .historyComments()
                                        .build(),
                                resource, isGroup, true)
                ),
                new PermissionCheck(
                        RightTreeBuilder.builder()
                                .system()
                                .workflow()
                                .processes()
                                .processDashboard()
                                .build(),
                        Authorization.checkRight(
                                RightTreeBuilder.builder()
                                        .system()
                                        .workflow()
                                        .processes()
                                        .processDashboard()
                                        .build(),
                                resource, isGroup, true)
                ),
                new PermissionCheck(
                        RightTreeBuilder.builder()
                                .system()
                                .workflow()
                                .processes()
                                .processVisibility()
                                .build(),
                        Authorization.checkRight(
                                RightTreeBuilder.builder()
                                        .system()
                                        .workflow()
                                        .processes()
                                        .processVisibility()
                                        .build(),
                                resource, isGroup, true)
                )
        );

        // If no check returned 1, the list stays empty and the caller deletes under SYSTEM with no
        // exclusions.
        if (checks.stream().noneMatch(PermissionCheck::isPartial)) {
            return new ArrayList<>();
        }

        List<String> excludedPermissions = new ArrayList<>();

        // Once any check counts as partial, the SYSTEM root path itself is excluded first.
        excludedPermissions.add(RightTreeBuilder.builder()
                .system()
                .build());

        // The first two checks cover the archive, the remaining ones cover processes
        List<PermissionCheck> archiveChecks = checks.subList(0, 2);
        // For the archive group, the archive branch path is added once, followed by the path of
        // each partial check with a trailing %. Example: if only links is partial, the list holds
        // the system path, the archive path, and the links path plus %. The index ranges used here
        // depend on the order of the checks list above.
        if (archiveChecks.stream().anyMatch(PermissionCheck::isPartial)) {
            excludedPermissions.add(RightTreeBuilder.builder()
                    .system()
                    .archive()
                    .build());

            archiveChecks.stream().filter(PermissionCheck::isPartial)
                    .forEach(check -> excludedPermissions.add(check.path() + "%"));
        }

        // The remaining eight process checks work the same way, but two branch paths are added
        // first, workflow and then workflow processes, followed by the partial paths with %. When
        // both groups have a partial check, archive entries come before workflow entries.
        List<PermissionCheck> processChecks = checks.subList(2, checks.size());
        if (processChecks.stream().anyMatch(PermissionCheck::isPartial)) {
            excludedPermissions.add(RightTreeBuilder.builder()
                    .system()
                    .workflow()
                    .build());

            excludedPermissions.add(RightTreeBuilder.builder()
                    .system()
                    .workflow()
                    .processes()
                    .build());

            processChecks.stream().filter(PermissionCheck::isPartial)
                    .forEach(check -> excludedPermissions.add(check.path() + "%"));
        }

        // The mutable list keeps insertion order, and deleteWithoutPartialPermissions converts it
        // into the exclusion array.
        return excludedPermissions;
    }

    /**
     * The order of these adds sets both the display order and the tree order that addPermissions
     * sorts by.
     */
    private List<PermissionTreeNode> getSystemSubtree() {
        List<PermissionTreeNode> subtree = new ArrayList<>();
        
        subtree.add(PermissionTreeNode.builder()
                .permissionType(PermissionType.SYSTEM_ADMIN)
                .name(messageHelper.getMessage("Administracja"))
                .build());

        subtree.add(PermissionTreeNode.builder()
                .permissionType(PermissionType.ARCHIVE)
                .name(messageHelper.getMessage("Archiwum"))
                .children(getArchiveSubtree())
                .build());

        subtree.add(PermissionTreeNode.builder()
                .permissionType(PermissionType.WORKFLOW)
                .name(messageHelper.getMessage("Obieg_dokumentow"))
                .children(getWorkflowSubtree())
                .build());

        subtree.add(PermissionTreeNode.builder()
                .permissionType(PermissionType.REPORTS)
                .name(messageHelper.getMessage("Raporty"))
                .build());

        // USER_ACCOUNT appears only when OPTIONAL_USER_ACCOUNT_RIGHT is set, the same gate
        // addUserAccountRightsIfEnabled uses. When the parameter is off, a requested USER_ACCOUNT
        // sorts last in orderPermissionTypesByTree.
        if (systemProperties.getBoolean(DefinedSystemParameter.OPTIONAL_USER_ACCOUNT_RIGHT)) {
            subtree.add(PermissionTreeNode.builder()
                    .permissionType(PermissionType.USER_ACCOUNT)
                    .name(messageHelper.getMessage("Konto_uzytkownika"))
                    .build());
        }

        subtree.add(PermissionTreeNode.builder()
                .permissionType(PermissionType.PLUGINS)
                .name(messageHelper.getMessage("Moduly"))
                .build());

        // VIEWS is gated by OPTIONAL_VIEWS_RIGHT, the same parameter addViewsRightsIfEnabled
        // checks when reading.
        if (systemProperties.getBoolean(DefinedSystemParameter.OPTIONAL_VIEWS_RIGHT)) {
            subtree.add(PermissionTreeNode.builder()
                    .permissionType(PermissionType.VIEWS)
                    .name(messageHelper.getMessage("Widoki"))
                    .build());
        }

        return subtree;
    }

    /**
     * Two leaves under ARCHIVE, DOC_CLASSES before LINKS. The same pair, in the same order, forms
     * the archive group in getExcludedPermissions.
     */
    private List<PermissionTreeNode> getArchiveSubtree() {
        List<PermissionTreeNode> subtree = new ArrayList<>();

        subtree.add(PermissionTreeNode.builder()
                .permissionType(PermissionType.DOC_CLASSES)
                .name(messageHelper.getMessage("Klasy_dokumentow"))
                .build());

        subtree.add(PermissionTreeNode.builder()
                .permissionType(PermissionType.LINKS)
                .name(messageHelper.getMessage("Zestawy_dokumentow"))
                .build());

        return subtree;
    }

    /**
     * Leaves under WORKFLOW. CALENDAR sits between process creation and process search in tree
     * order, although resolvePermissions reads its path directly under workflow rather than under
     * processes.
     */
    private List<PermissionTreeNode> getWorkflowSubtree() {
        List<PermissionTreeNode> subtree = new ArrayList<>();

        subtree.add(PermissionTreeNode.builder()
                .permissionType(PermissionType.PROCESSES_CREATE)
                .name(messageHelper.getMessage("Tworzenie_procesow"))
                .build());

        subtree.add(PermissionTreeNode.builder()
                .permissionType(PermissionType.CALENDAR)
                .name(messageHelper.getMessage("Kalendarz"))
                .build());

        subtree.add(PermissionTreeNode.builder()
                .permissionType(PermissionType.PROCESSES_VIEW)
                .name(messageHelper.getMessage("Wyszukiwanie_procesow"))
                .build());

        // STATS appears only with SHOW_STATISTICS, the same parameter that decides whether
        // addStatsRightsIfEnabled reads it.
        if (systemProperties.getBoolean(DefinedSystemParameter.SHOW_STATISTICS)) {
            subtree.add(PermissionTreeNode.builder()
                    .permissionType(PermissionType.STATS)
                    .name(messageHelper.getMessage("Statystyki_procesow"))
                    .build());
        }

        subtree.add(PermissionTreeNode.builder()
                .permissionType(PermissionType.HISTORY)
                .name(messageHelper.getMessage("History"))
                .build());

        return subtree;
    }

    private List<Permissions> resolvePermissionsForUsers() {
        return resolvePermissions(false);
    }

    private List<Permissions> resolvePermissionsForGroups() {
        return resolvePermissions(true);
    }

    /**
     * Builds one Permissions object per ResourceId, for users or for groups. Each call below lists
     * the resources that hold one right path and sets the matching flag on their object, creating
     * the object the first time a resource appears. A resource is in the result only if it holds
     * at least one of these paths.
     */
    private List<Permissions> resolvePermissions(boolean forGroups) {
        HashMap<ResourceId, Permissions> permissionsMap = new HashMap<>();

        addPermissionsToMap(permissionsMap, getRights(RightTreeBuilder.builder().system(), forGroups), PermissionType.SYSTEM, forGroups);
        addPermissionsToMap(permissionsMap, getRights(RightTreeBuilder.builder().system().admin(), forGroups), PermissionType.SYSTEM_ADMIN, forGroups);
        addPermissionsToMap(permissionsMap, getRights(RightTreeBuilder.builder().system().archive(), forGroups), PermissionType.ARCHIVE, forGroups);
        addPermissionsToMap(permissionsMap, getRights(RightTreeBuilder.builder().system().archive().docClasses(), forGroups), PermissionType.DOC_CLASSES, forGroups);
        addPermissionsToMap(permissionsMap, getRights(RightTreeBuilder.builder().system().archive().links(), forGroups), PermissionType.LINKS, forGroups);
        addPermissionsToMap(permissionsMap, getRights(RightTreeBuilder.builder().system().workflow(), forGroups), PermissionType.WORKFLOW, forGroups);
        addPermissionsToMap(permissionsMap, getRights(RightTreeBuilder.builder().system().workflow().processes().create(), forGroups), PermissionType.PROCESSES_CREATE, forGroups);
        addPermissionsToMap(permissionsMap, getRights(RightTreeBuilder.builder().system().workflow().processes().view(), forGroups), PermissionType.PROCESSES_VIEW, forGroups);
        addPermissionsToMap(permissionsMap, getRights(RightTreeBuilder.builder().system().workflow().processes().history(), forGroups), PermissionType.HISTORY, forGroups);
        addPermissionsToMap(permissionsMap, getRights(RightTreeBuilder.builder().system().reports(), forGroups), PermissionType.REPORTS, forGroups);
        addPermissionsToMap(permissionsMap, getRights(RightTreeBuilder.builder().system().plugins(), forGroups), PermissionType.PLUGINS, forGroups);
        // HIDE_SYSTEM_DASHBOARD is read from a root path of its own, not under system, matching
        // its separate root in getTree.
        addPermissionsToMap(permissionsMap, getRights(RightTreeBuilder.builder().hideSystemDashboard(), forGroups), PermissionType.HIDE_SYSTEM_DASHBOARD, forGroups);

        // The three optional types are read only while their parameters are on. With a parameter
        // off, the flag is never set, so that type never appears in
        // getPermissionTypesForResourceId and editPermissions never revokes it.
        addStatsRightsIfEnabled(permissionsMap, forGroups);
        addPermissionsToMap(permissionsMap, getRights(RightTreeBuilder.builder().system().workflow().calendar(), forGroups), PermissionType.CALENDAR, forGroups);
        addUserAccountRightsIfEnabled(permissionsMap, forGroups);
        addViewsRightsIfEnabled(permissionsMap, forGroups);

        // Order follows HashMap iteration and is unspecified.
        return permissionsMap.values().stream().toList();
    }

    /**
     * Builds the path from the given builder and asks Authorization for the names holding it: user
     * names when forGroups is false, group names when it is true.
     */
    private Set<String> getRights(RightTreeBuilder builder, boolean forGroups) {
        return Authorization.listRights(builder.build(), forGroups);
    }

    /**
     * Adds STATS flags only when SHOW_STATISTICS is true. The two helpers below follow the same
     * pattern with their own parameters.
     */
    private void addStatsRightsIfEnabled(HashMap<ResourceId, Permissions> permissionsMap, boolean forGroups) {
        if (systemProperties.getBoolean(DefinedSystemParameter.SHOW_STATISTICS)) {
            addPermissionsToMap(permissionsMap, getRights(RightTreeBuilder.builder().system().workflow().processes().stats(),
                    forGroups), PermissionType.STATS, forGroups);
        }
    }

    private void addUserAccountRightsIfEnabled(HashMap<ResourceId, Permissions> permissionsMap, boolean forGroups) {
        if (systemProperties.getBoolean(DefinedSystemParameter.OPTIONAL_USER_ACCOUNT_RIGHT)) {
            addPermissionsToMap(permissionsMap, getRights(RightTreeBuilder.builder().system().userAccount(), forGroups),
                    PermissionType.USER_ACCOUNT, forGroups);
        }
    }

    private void addViewsRightsIfEnabled(HashMap<ResourceId, Permissions> permissionsMap, boolean forGroups) {
        if (systemProperties.getBoolean(DefinedSystemParameter.OPTIONAL_VIEWS_RIGHT)) {
            addPermissionsToMap(permissionsMap, getRights(RightTreeBuilder.builder().system().views(), forGroups),
                    PermissionType.VIEWS, forGroups);
        }
    }

    /**
     * The set holds group names when isGroup is true, despite the parameter names. computeIfAbsent
     * gives each name a single Permissions object across all paths, so flags set from different
     * paths accumulate on that object.
     */
    private void addPermissionsToMap(HashMap<ResourceId, Permissions> permissionsMap, Set<String> users, PermissionType permissionType, boolean isGroup) {
        for (String username : users) {
            Permissions permissions = permissionsMap.computeIfAbsent(
                    new ResourceId(username, isGroup),
                    k -> new Permissions(username, isGroup)
            );
            setPermissionBasedOnType(permissions, permissionType);
        }
    }

    /**
     * Public through the interface. Sets only the flag matching the type to true and never clears
     * any flag. A constant with no case here leaves the object unchanged, and a null type makes
     * the switch throw NullPointerException.
     */
    @Override
    public void setPermissionBasedOnType(Permissions permissions, PermissionType permissionType) {
        switch (permissionType) {
            case SYSTEM -> permissions.setSystem(true);
            case SYSTEM_ADMIN -> permissions.setAdmin(true);
            case ARCHIVE -> permissions.setArchive(true);
            case DOC_CLASSES -> permissions.setDocClasses(true);
            case LINKS -> permissions.setLink(true);
            case WORKFLOW -> permissions.setWorkflow(true);
            case PROCESSES_CREATE -> permissions.setCreateProcess(true);
            case PROCESSES_VIEW -> permissions.setSearchProcess(true);
            case STATS -> permissions.setStats(true);
            case HISTORY -> permissions.setHistory(true);
            case CALENDAR -> permissions.setCalendar(true);
            case REPORTS -> permissions.setReports(true);
            case USER_ACCOUNT -> permissions.setUserAccount(true);
            case PLUGINS -> permissions.setPlugins(true);
            case VIEWS -> permissions.setViews(true);
            case HIDE_SYSTEM_DASHBOARD -> permissions.setHideSystemDashboard(true);
        }
    }
}
