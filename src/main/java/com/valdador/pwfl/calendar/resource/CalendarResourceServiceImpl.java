/*
 * Spring transactional service for calendar resources and their groups. Plain create, read, update
 * and delete go through the inherited dao, with the mapper converting between entities and
 * CalendarResource. Delete becomes deactivation when an event or process reservation still uses
 * the resource. Updates and real deletes drop the cached translations for that resource. Two tree
 * builders nest group nodes and resource nodes, one over every group and one over what is shared
 * with a user. validateResourcesUsedInEvent checks, in a fixed order, that an event's resources
 * exist, are visible to the user, are active, are in allowed groups and are free.
 */
package com.valdador.pwfl.calendar.resource;

import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserFinder;
import com.valdador.pwfl.administration.user.exception.UserNotFoundException;
import com.valdador.pwfl.calendar.Period;
import com.valdador.pwfl.calendar.event.UserCalendarEvent;
import com.valdador.pwfl.calendar.resource.exception.CalendarResourceGroupNotAllowedException;
import com.valdador.pwfl.calendar.resource.exception.CalendarResourceGroupNotFoundException;
import com.valdador.pwfl.calendar.resource.exception.CalendarResourceInactiveException;
import com.valdador.pwfl.calendar.resource.exception.CalendarResourceNotFoundException;
import com.valdador.pwfl.calendar.resource.exception.CalendarResourceOccupiedException;
import com.valdador.pwfl.calendar.resource.exception.CalendarResourcePermissionException;
import com.valdador.pwfl.calendar.resource.group.CalendarResourceGroup;
import com.valdador.pwfl.calendar.resource.group.CalendarResourceGroupEntity;
import com.valdador.pwfl.calendar.resource.group.CalendarResourceGroupEntityDao;
import com.valdador.pwfl.calendar.resource.share.CalendarResourceShareEntity;
import com.valdador.pwfl.calendar.resource.share.CalendarResourceShareEntityDao;
import com.valdador.pwfl.calendar.resource.share.CalendarResourceShareService;
import com.valdador.pwfl.calendar.resource.tree.CalendarResourceGroupNode;
import com.valdador.pwfl.calendar.resource.tree.CalendarResourceNode;
import com.valdador.pwfl.calendar.resource.tree.CalendarResourceTreeNode;
import com.valdador.pwfl.i18n.MessageHelperBean;
import com.valdador.pwfl.translation.ConfigElementTranslationsCache;
import com.valdador.pwfl.translation.TranslatedConfigElementType;
import com.valdador.pwfl.translation.configElements.TranslatedFieldType;
import com.valdador.pwfl.util.EditableServiceImpl;
import com.valdador.pwfl.util.exception.EmptyPropertyException;

import java.time.LocalDateTime;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import lombok.RequiredArgsConstructor;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional
@RequiredArgsConstructor(onConstructor = @__(@Autowired))
class CalendarResourceServiceImpl extends EditableServiceImpl<CalendarResourceEntity, Long, CalendarResourceEntityDao> implements CalendarResourceService {

    /**
     * Sibling nodes are sorted with this comparator, so groups and resources on the same level
     * share one case-insensitive alphabetical order and are not split into groups first.
     */
    private static final Comparator<CalendarResourceTreeNode> BY_NAME = Comparator.comparing(CalendarResourceTreeNode::getName, String.CASE_INSENSITIVE_ORDER);

    private final CalendarResourceMapper calendarResourceMapper;
    private final CalendarResourceGroupEntityDao calendarResourceGroupEntityDao;
    private final CalendarResourceShareEntityDao calendarResourceShareEntityDao;
    private final UserFinder userFinder;
    private final MessageHelperBean messageHelper;
    private final CalendarResourceAvailabilityService calendarResourceAvailabilityService;
    private final CalendarResourceShareService calendarResourceShareService;
    private final CalendarResourceTranslationService calendarResourceTranslationService;
    private final ConfigElementTranslationsCache configElementTranslationsCache;

    /**
     * The inherited dao field is assigned here rather than through the Lombok constructor, which
     * only takes this class's final fields.
     */
    @Autowired
    public void setDao(CalendarResourceEntityDao dao) {
        this.dao = dao;
    }

    @Override
    public List<CalendarResource> getCalendarResources() {
        // Every entity is mapped, inactive ones included, unlike the tree methods, which hide
        // inactive resources.
        return dao.getAll()
                .stream()
                .map(calendarResourceMapper::toCalendarResource)
                .toList();
    }

    @Override
    public CalendarResource getCalendarResource(Long id) {
        CalendarResourceEntity calendarResourceEntity = getCalendarResourceEntity(id);
        return calendarResourceMapper.toCalendarResource(calendarResourceEntity);
    }

    /**
     * validate runs first, so a blank name, a duplicate name or a null group id is rejected before
     * the group lookup, which throws CalendarResourceGroupNotFoundException for an unknown id.
     */
    @Override
    public CalendarResource createCalendarResource(CalendarResource calendarResource) {
        // Validate.
        validate(calendarResource, null);
        // Create.
        CalendarResourceGroupEntity calendarResourceGroupEntity = getCalendarResourceGroupEntity(calendarResource.getResourceGroupId());
        CalendarResourceEntity calendarResourceEntity = calendarResourceMapper.toCalendarResourceEntity(calendarResource, calendarResourceGroupEntity);
        // Save.
        calendarResourceEntity.setId(null);
        // The id was cleared just above, so a caller-supplied id cannot make save target an
        // existing row.
        dao.save(calendarResourceEntity);
        // Return.
        return calendarResourceMapper.toCalendarResource(calendarResourceEntity);
    }

    /**
     * validate gets the id so the duplicate-name check does not match the resource against itself.
     */
    @Override
    public CalendarResource updateCalendarResource(Long id, CalendarResource calendarResource) {
        // Validate.
        validate(calendarResource, id);
        // Get.
        CalendarResourceEntity calendarResourceEntity = getCalendarResourceEntity(id);
        // Update.
        calendarResourceEntity.setName(StringUtils.trim(calendarResource.getName()));
        // Name and description are trimmed the same way validate compares them, so the stored name
        // matches the one checked for duplicates.
        calendarResourceEntity.setDescription(StringUtils.trim(calendarResource.getDescription()));
        calendarResourceEntity.setResourceGroup(getCalendarResourceGroupEntity(calendarResource.getResourceGroupId()));
        // Only name, description, group and the overlap option are copied; the inactive flag keeps
        // its stored value.
        calendarResourceEntity.setAllowOverlappingEvents(calendarResource.getAllowOverlappingEvents());
        // Save.
        dao.update(calendarResourceEntity);
        // Invalidate cached translations for the resource.
        configElementTranslationsCache.invalidateTranslations(TranslatedConfigElementType.CALENDAR_RESOURCE, calendarResourceEntity.getId());
        // Return.
        return calendarResourceMapper.toCalendarResource(calendarResourceEntity);
    }

    @Override
    public void deleteCalendarResource(Long id) {
        // Get.
        CalendarResourceEntity calendarResourceEntity = getCalendarResourceEntity(id);
        // At least one process or event is using the resource.
        if (calendarResourceAvailabilityService.isResourceUsedByEventOrProcessReservation(calendarResourceEntity.getId())) {
            // In use, the resource is kept and deactivated, which clears its group and marks it
            // inactive, so existing references still resolve; the translation cache is only
            // invalidated in the delete branch.
            deactivateCalendarResource(id);
        }
        // No processes and events are using the resource.
        else {
            // Delete.
            dao.delete(calendarResourceEntity);
            // Invalidate cached resource translations.
            configElementTranslationsCache.invalidateTranslations(TranslatedConfigElementType.CALENDAR_RESOURCE, calendarResourceEntity.getId());
        }
    }

    /**
     * Unlike the per-user tree, empty groups are not pruned and single-child groups are not
     * collapsed, so every loaded group appears. Inactive resources are dropped.
     */
    @Override
    public List<CalendarResourceTreeNode> getCalendarResourceTree() {
        List<CalendarResourceGroupEntity> resourceGroups = calendarResourceGroupEntityDao.getAll("resources");
        Map<Long, CalendarResourceGroupNode> groupNodes = new HashMap<>();
        for (CalendarResourceGroupEntity resourceGroup : resourceGroups) {
            CalendarResourceGroupNode groupNode = new CalendarResourceGroupNode(calendarResourceMapper.toCalendarResourceGroup(resourceGroup));
            if (resourceGroup.getResources() != null) {
                // Collected into an ArrayList, not an immutable list, because child group nodes
                // are appended to this same children list in the second pass.
                List<CalendarResourceTreeNode> resourceNodes = resourceGroup.getResources()
                        .stream()
                        .map(calendarResourceMapper::toCalendarResource)
                        .filter(calendarResource -> !calendarResource.isInactive())
                        .map(CalendarResourceNode::new)
                        .collect(Collectors.toCollection(ArrayList::new));
                groupNode.setChildren(resourceNodes);
            }
            // Nodes are keyed by id so the second pass can find any parent regardless of load
            // order.
            groupNodes.put(resourceGroup.getId(), groupNode);
        }
        List<CalendarResourceTreeNode> tree = new ArrayList<>();
        // HashMap iteration order is arbitrary, which is why the tree is sorted at the end.
        for (CalendarResourceGroupNode groupNode : groupNodes.values()) {
            Long parentGroupId = groupNode.getResourceGroup().getParentResourceGroupId();
            // A group whose parent id is null or was not loaded becomes a root node.
            if (parentGroupId != null && groupNodes.containsKey(parentGroupId)) {
                CalendarResourceGroupNode parentGroupNode = groupNodes.get(parentGroupId);
                parentGroupNode.getChildren().add(groupNode);
            } else {
                tree.add(groupNode);
            }
        }
        sortTree(tree);
        return tree;
    }

    @Override
    public List<CalendarResourceTreeNode> getCalendarResourceTreeForUser(String username) throws UserNotFoundException {
        return getCalendarResourceTreeForUser(username, null, null);
    }

    /**
     * Starts from the groups shared with the user and walks down to all their descendants. Groups
     * are optionally limited to allowedGroupIds and their subgroups, and an inactive resource is
     * kept only when listed in allowedInactiveResources. After the groups are linked, directly
     * shared resources not already placed in a group are added at the root. With a group filter, a
     * shared resource whose group is null or outside the filter is dropped. Then groups without
     * resources are pruned, single-child chains at the root are collapsed, and every level is
     * sorted.
     */
    @Override
    public List<CalendarResourceTreeNode> getCalendarResourceTreeForUser(String username, @Nullable List<Long> allowedGroupIds, @Nullable List<Long> allowedInactiveResources) throws UserNotFoundException {
        User user = getUser(username);
        List<CalendarResourceShareEntity> shares = calendarResourceShareEntityDao.getCalendarResourceSharesForUser(user);
        // Tree.
        List<CalendarResourceTreeNode> tree = new ArrayList<>();
        Set<Long> processedResources = new HashSet<>();
        // Add groups.
        Map<Long, CalendarResourceGroupNode> groupNodes = new HashMap<>();
        // Only shares naming a group seed the walk; shares naming a single resource are added
        // after the groups are linked.
        Deque<CalendarResourceGroupEntity> groupQueue = shares.stream()
                .map(CalendarResourceShareEntity::getResourceGroup)
                .filter(Objects::nonNull)
                .collect(Collectors.toCollection(ArrayDeque::new));
        Set<Long> groupFilter = getGroupFilter(allowedGroupIds);
        // Add groups and their resources.
        while (!groupQueue.isEmpty()) {
            // pop takes from the head and addAll appends to the tail, so groups are visited
            // breadth-first.
            CalendarResourceGroupEntity group = groupQueue.pop();
            // Ignore already processed groups.
            if (groupNodes.containsKey(group.getId())) {
                continue;
            }
            // Add child groups to the queue.
            if (group.getResourceGroups() != null) {
                // Children are queued before the filter check, so allowed subgroups of a
                // filtered-out group are still reached.
                groupQueue.addAll(group.getResourceGroups());
            }
            // If group filters are set, ignore groups not passing the filter.
            if (groupFilter != null && !groupFilter.contains(group.getId())) {
                continue;
            }
            // Add the group.
            CalendarResourceGroupNode groupNode = new CalendarResourceGroupNode(calendarResourceMapper.toCalendarResourceGroup(group));
            // Add group's resources.
            if (group.getResources() != null) {
                List<CalendarResourceTreeNode> resourceNodes = group.getResources()
                        .stream()
                        .map(calendarResourceMapper::toCalendarResource)
                        .filter(calendarResource -> filterInactiveResource(calendarResource, allowedInactiveResources))
                        .map(CalendarResourceNode::new)
                        .peek(resourceNode -> processedResources.add(resourceNode.getResource().getId()))
                        .collect(Collectors.toCollection(ArrayList::new));
                groupNode.setChildren(resourceNodes);
            }
            // Add.
            groupNodes.put(group.getId(), groupNode);
        }
        // Add group node tree.
        for (CalendarResourceGroupNode groupNode : groupNodes.values()) {
            // Add as child to parent group.
            Long parentGroupId = groupNode.getResourceGroup().getParentResourceGroupId();
            // Example: group B is shared but its parent A is not; A has no node, so B becomes a
            // root node.
            if (parentGroupId != null && groupNodes.containsKey(parentGroupId)) {
                CalendarResourceGroupNode parentGroupNode = groupNodes.get(parentGroupId);
                parentGroupNode.getChildren().add(groupNode);
            }
            // Or add to the tree root if parent not allowed to see.
            else {
                tree.add(groupNode);
            }
        }
        // Add resources in root.
        shares.stream()
                .map(CalendarResourceShareEntity::getResource)
                .filter(Objects::nonNull)
                .distinct()
                .filter(resource -> !processedResources.contains(resource.getId()))
                // If group filters are set, ignore resources whose group does not pass the filter.
                .filter(resource -> groupFilter == null || groupFilter.contains(Optional.ofNullable(resource.getResourceGroup())
                        .map(CalendarResourceGroupEntity::getId)
                        .orElse(null)))
                .map(calendarResourceMapper::toCalendarResource)
                .filter(calendarResource -> filterInactiveResource(calendarResource, allowedInactiveResources))
                .map(CalendarResourceNode::new)
                .peek(resourceNode -> processedResources.add(resourceNode.getResource().getId()))
                .forEach(tree::add);
        // Remove empty branches.
        removeBranchesWithoutResources(tree);
        // Remove group nodes having one child.
        tree = tree.stream()
                .map(this::omitGroupNodesWithOneChild)
                .collect(Collectors.toCollection(ArrayList::new));
        // Sort.
        sortTree(tree);
        // Return.
        return tree;
    }

    /**
     * An active resource always passes. An inactive one passes only if its id is in the list, so a
     * null or empty list hides all inactive resources.
     */
    private boolean filterInactiveResource(CalendarResource calendarResource, @Nullable List<Long> allowedInactiveResources) {
        if (!calendarResource.isInactive()) {
            return true;
        }
        if (CollectionUtils.isEmpty(allowedInactiveResources)) {
            return false;
        }
        return allowedInactiveResources.contains(calendarResource.getId());
    }

    /**
     * Nodes that are not group nodes are kept as they are; only group nodes can be removed.
     */
    private void removeBranchesWithoutResources(List<CalendarResourceTreeNode> nodes) {
        if (nodes == null) {
            return;
        }
        // Remove empty branches for group nodes.
        List<CalendarResourceGroupNode> groupNodes = nodes.stream()
                .filter(node -> node instanceof CalendarResourceGroupNode)
                .map(node -> (CalendarResourceGroupNode) node)
                .toList();
        // Iterates a separate list of group nodes so removals from nodes do not disturb the loop.
        // Children are pruned first, so a group whose only children were empty groups becomes
        // empty and is removed as well.
        for (CalendarResourceGroupNode groupNode : groupNodes) {
            removeBranchesWithoutResources(groupNode.getChildren());
            if (groupNode.getChildren().isEmpty()) {
                // nodes must be mutable; the root list and children lists built in this class are
                // ArrayLists.
                nodes.remove(groupNode);
            }
        }
    }

    /**
     * Sorts this level in place, then recurses into each group's children.
     */
    private void sortTree(List<CalendarResourceTreeNode> nodes) {
        if (nodes == null) {
            return;
        }
        nodes.sort(BY_NAME);
        for (CalendarResourceTreeNode node : nodes) {
            if (node instanceof CalendarResourceGroupNode groupNode) {
                sortTree(groupNode.getChildren());
            }
        }
    }

    /**
     * Replaces a group with its only child, repeatedly. Example: A containing only B, which holds
     * r1 and r2, becomes B; A containing only B, which holds only r1, becomes the resource r1 at
     * the root. Only the chain from a root node is followed; groups below a node with several
     * children are left as they are.
     */
    private CalendarResourceTreeNode omitGroupNodesWithOneChild(CalendarResourceTreeNode node) {
        if (node instanceof CalendarResourceGroupNode groupNode) {
            if (groupNode.getChildren().size() == 1) {
                return omitGroupNodesWithOneChild(groupNode.getChildren().get(0));
            }
        }
        return node;
    }

    /**
     * null means no filtering, so the caller gets null back. An empty list yields an empty set,
     * which filters out every group and every grouped resource. Each id must exist or
     * CalendarResourceGroupNotFoundException is thrown. The set covers the given groups plus all
     * their descendants.
     */
    private Set<Long> getGroupFilter(@Nullable List<Long> allowedGroupIds) {
        if (allowedGroupIds == null) {
            return null;
        }
        List<CalendarResourceGroupEntity> allowedGroupsEntities = allowedGroupIds.stream()
                .map(this::getCalendarResourceGroupEntity)
                .toList();
        return flattenResourceGroups(allowedGroupsEntities)
                .stream()
                .map(CalendarResourceGroupEntity::getId)
                .collect(Collectors.toSet());
    }

    /**
     * Returns the given groups followed by all their descendants, found depth-first. A null list
     * gives an empty list. Overlapping inputs can repeat a group; the caller's toSet removes
     * repeats.
     */
    private List<CalendarResourceGroupEntity> flattenResourceGroups(List<CalendarResourceGroupEntity> resourceGroups) {
        if (resourceGroups == null) {
            return new ArrayList<>();
        }
        List<CalendarResourceGroupEntity> flattenResourceGroups = new ArrayList<>(resourceGroups);
        List<CalendarResourceGroupEntity> childResourceGroups = resourceGroups.stream()
                .map(resourceGroup -> flattenResourceGroups(resourceGroup.getResourceGroups()))
                .flatMap(Collection::stream)
                .collect(Collectors.toCollection(ArrayList::new));
        flattenResourceGroups.addAll(childResourceGroups);
        return flattenResourceGroups;
    }

    /**
     * Checks run in a fixed order and the first failure decides the exception: no resources
     * passes; no allowed groups fails; each distinct id must exist; the user needs share access to
     * all; none may be inactive; each group or an ancestor must be allowed; and resources that
     * never allow overlap must be free.
     */
    @Override
    public void validateResourcesUsedInEvent(
            UserCalendarEvent event,
            User user,
            List<CalendarResourceGroup> allowedGroups,
            CalendarResourceCheckEventExclusion eventExclusion
    ) throws CalendarResourceGroupNotAllowedException, CalendarResourcePermissionException, CalendarResourceNotFoundException, CalendarResourceOccupiedException, CalendarResourceInactiveException {
        // No resources used.
        if (CollectionUtils.isEmpty(event.getResourceIds())) {
            return;
        }
        // No allowed groups defined.
        if (CollectionUtils.isEmpty(allowedGroups)) {
            throw new CalendarResourceGroupNotAllowedException(
                    messageHelper.getMessage("Kalendarz_nie_ma_zdefiniowanych_grup_zasobow")
            );
        }
        // Check resources.
        List<CalendarResourceEntity> resources = event.getResourceIds()
                .stream()
                .distinct()
                .map(this::getCalendarResourceEntity)
                .toList();
        // User not allowed to see resources.
        boolean hasAccessToAllResources = resources.stream()
                .allMatch(resource -> calendarResourceShareService.hasAccessToResource(user.getUserName(), resource.getId()));
        // One resource without access fails the whole event; the exception does not name which
        // one.
        if (!hasAccessToAllResources) {
            throw new CalendarResourcePermissionException();
        }
        // Resources inactive.
        List<CalendarResourceEntity> inactiveResources = resources.stream()
                .filter(CalendarResourceEntity::isInactive)
                .toList();
        // Collects all inactive resources so the exception lists every name, taken untranslated
        // from the entities.
        if (!inactiveResources.isEmpty()) {
            List<String> inactiveResourcesNames = inactiveResources.stream().map(CalendarResourceEntity::getName).toList();
            throw new CalendarResourceInactiveException(inactiveResourcesNames);
        }
        // Resources not allowed by allowed groups.
        Set<Long> allowedGroupIds = allowedGroups.stream()
                .map(CalendarResourceGroup::getId)
                .collect(Collectors.toSet());
        // isGroupAllowed climbs parents, so allowing a group also allows resources in any of its
        // subgroups.
        boolean areAllGroupsAllowed = resources.stream()
                .allMatch(resource -> isGroupAllowed(resource.getResourceGroup(), allowedGroupIds));
        if (!areAllGroupsAllowed) {
            throw new CalendarResourceGroupNotAllowedException(
                    messageHelper.getMessage("Podany_zasob_nie_moze_znajdowac_sie_na_tym_kalendarzu")
            );
        }
        // Check occupied resources.
        for (CalendarResourceEntity resource : resources) {
            // Continue if resource allows overlapping events.
            if (CalendarResourceOverlappingEventsOptions.NEVER != resource.getAllowOverlappingEvents()) {
                // Only resources whose option is NEVER are checked for occupancy; any other option
                // skips the check.
                continue;
            }
            boolean isOccupied = calendarResourceAvailabilityService.isResourceOccupiedDuringInterval(
                    resource.getId(),
                    buildPeriodFromEvent(event),
                    eventExclusion
            );
            // Resource has occupied dates.
            if (isOccupied) {
                // The message uses the translated resource name, unlike the inactive check, which
                // uses raw entity names.
                String resourceName = calendarResourceTranslationService.getCalendarResourceTranslation(
                        resource.getId(),
                        TranslatedFieldType.NAME
                );
                throw new CalendarResourceOccupiedException(resourceName);
            }
        }
    }

    /**
     * A recurring event is checked over its first occurrence only, from start plus the duration.
     * Example: start 10:00 and durationMinutes 90 give an end of 11:30. A non-recurring event uses
     * its stored end.
     */
    private Period buildPeriodFromEvent(UserCalendarEvent event) {
        LocalDateTime endDateTimeUtc = event.getRecurrenceDefinition() == null
                ? event.getEndDateTimeUTC()
                : event.getStartDateTimeUTC().plusMinutes(event.getRecurrenceDefinition().durationMinutes().intValue());
        return new Period(event.isAllDay(), event.getStartDateTimeUTC(), endDateTimeUtc);
    }

    /**
     * The resource then has no group, so getCalendarResourceTree no longer lists it and
     * isGroupAllowed rejects it for new events.
     */
    @Override
    public void deactivateCalendarResource(Long id) {
        // Get.
        CalendarResourceEntity calendarResourceEntity = getCalendarResourceEntity(id);
        // Set inactive and move to the root group.
        calendarResourceEntity.setResourceGroup(null);
        calendarResourceEntity.setInactive(true);
        // Save.
        dao.update(calendarResourceEntity);
    }

    @Override
    public boolean hasAccessToViewResource(User user, Long id) {
        // Share access is checked first; without it, the user can still view a resource used by
        // one of their events.
        boolean hasAccessToResource = calendarResourceShareService.hasAccessToResource(user.getUserName(), id);
        if (hasAccessToResource) {
            return true;
        }
        return calendarResourceAvailabilityService.hasAnyEventWithResource(user, id);
    }

    @Override
    public List<CalendarResource> getCalendarResourcesForUser(User user) {
        // Uses the unfiltered user tree, so inactive resources are never returned.
        List<CalendarResourceTreeNode> resourceTree = getCalendarResourceTreeForUser(user.getUserName());
        return getAllCalendarResourceNodes(resourceTree);
    }

    /**
     * Depth-first walk that collects resource nodes and discards group nodes, giving resources in
     * the tree's sorted order.
     */
    private List<CalendarResource> getAllCalendarResourceNodes(List<CalendarResourceTreeNode> resourceTree) {
        List<CalendarResource> result = new ArrayList<>();
        for (CalendarResourceTreeNode node : resourceTree) {
            if (node instanceof CalendarResourceNode resourceNode) {
                result.add(resourceNode.getResource());
            } else if (node instanceof CalendarResourceGroupNode groupNode) {
                result.addAll(getAllCalendarResourceNodes(groupNode.getChildren()));
            }
        }
        return result;
    }

    /**
     * The name is checked trimmed, as saving trims it, so names differing only by surrounding
     * spaces count as the same name. The duplicate check runs before the null group
     * check; resourceId excludes the resource being updated from matching itself.
     */
    private void validate(CalendarResource calendarResource, @Nullable Long resourceId) {
        // A null, empty or whitespace-only name is rejected before the duplicate query runs.
        if (StringUtils.isBlank(calendarResource.getName())) {
            throw new EmptyPropertyException("name", messageHelper.getMessage("Nie_zdefiniowano_wymaganego_pola", messageHelper.getMessage("Nazwa")));
        }
        if (dao.existsResourceWithSameNameAndGroup(StringUtils.trim(calendarResource.getName()), calendarResource.getResourceGroupId(), resourceId)) {
            throw new IllegalArgumentException(messageHelper.getMessage("Zasob_o_nazwie_istnieje_juz_w_wybranej_grupie", calendarResource.getName()));
        }
        if (calendarResource.getResourceGroupId() == null) {
            throw new EmptyPropertyException("resourceGroup", messageHelper.getMessage("Nie_zdefiniowano_wymaganego_pola", messageHelper.getMessage("Grupa_zasobow")));
        }
    }

    /**
     * Example: allowed ids {A}, resource in C, C's parent B, B's parent A; C and B fail, A
     * matches, so the result is true. A null group, or reaching the top without a match, gives
     * false.
     */
    private boolean isGroupAllowed(CalendarResourceGroupEntity resourceGroup, Set<Long> allowedGroupIds) {
        if (resourceGroup == null) {
            return false;
        }
        if (allowedGroupIds.contains(resourceGroup.getId())) {
            return true;
        }
        return isGroupAllowed(resourceGroup.getParentResourceGroup(), allowedGroupIds);
    }

    /**
     * The dao returning null is turned into CalendarResourceNotFoundException, so callers never
     * receive a null entity.
     */
    private CalendarResourceEntity getCalendarResourceEntity(Long id) {
        return Optional.ofNullable(dao.get(id))
                .orElseThrow(() -> new CalendarResourceNotFoundException(id));
    }

    /**
     * Also reached for each id in getGroupFilter, so an unknown allowed group id fails the whole
     * tree request.
     */
    private CalendarResourceGroupEntity getCalendarResourceGroupEntity(Long id) {
        return Optional.ofNullable(calendarResourceGroupEntityDao.get(id))
                .orElseThrow(() -> new CalendarResourceGroupNotFoundException(messageHelper.getMessage("Nie_znaleziono_grupy_zasobow_o_podanym_id", id)));
    }

    /**
     * A missing user becomes UserNotFoundException, thrown before any share lookup.
     */
    private User getUser(String username) {
        return Optional.ofNullable(userFinder.findByUserName(username))
                .orElseThrow(() -> new UserNotFoundException(messageHelper.getMessage("Nie_znaleziono_uzytkownika_o_loginie", username)));
    }

}
