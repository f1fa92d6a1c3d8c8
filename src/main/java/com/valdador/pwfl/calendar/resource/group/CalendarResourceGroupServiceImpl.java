/*
 * Manages a tree of calendar resource groups: it creates, reads, updates and deletes groups and
 * maps each entity to its transfer form through the mapper. Create and update first validate the
 * input: the name must not be blank, must not duplicate a name under the same parent, and on
 * update the new parent must not lead back to the group itself. Update and delete then drop the
 * cached translations for the group's id. A separate query works out which groups a user can see
 * from that user's shares.
 */
package com.valdador.pwfl.calendar.resource.group;

import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserFinder;
import com.valdador.pwfl.administration.user.exception.UserNotFoundException;
import com.valdador.pwfl.calendar.resource.CalendarResourceEntity;
import com.valdador.pwfl.calendar.resource.CalendarResourceMapper;
import com.valdador.pwfl.calendar.resource.exception.CalendarResourceGroupNotEmptyException;
import com.valdador.pwfl.calendar.resource.exception.CalendarResourceGroupNotFoundException;
import com.valdador.pwfl.calendar.resource.share.CalendarResourceShareEntity;
import com.valdador.pwfl.calendar.resource.share.CalendarResourceShareEntityDao;
import com.valdador.pwfl.i18n.MessageHelperBean;
import com.valdador.pwfl.translation.ConfigElementTranslationsCache;
import com.valdador.pwfl.translation.TranslatedConfigElementType;
import com.valdador.pwfl.util.EditableServiceImpl;
import com.valdador.pwfl.util.exception.EmptyPropertyException;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import lombok.AllArgsConstructor;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional
@AllArgsConstructor(onConstructor = @__(@Autowired))
class CalendarResourceGroupServiceImpl extends EditableServiceImpl<CalendarResourceGroupEntity, Long, CalendarResourceGroupEntityDao> implements CalendarResourceGroupService {

    private final CalendarResourceMapper calendarResourceMapper;
    private final MessageHelperBean messageHelper;
    private final CalendarResourceShareEntityDao calendarResourceShareEntityDao;
    private final UserFinder userFinder;
    private final ConfigElementTranslationsCache configElementTranslationsCache;

    /**
     * Sets the inherited dao field. Every method here reads it, and Lombok's generated constructor
     * does not include inherited fields.
     */
    @Autowired
    public void setDao(CalendarResourceGroupEntityDao dao) {
        this.dao = dao;
    }

    @Override
    public List<CalendarResourceGroup> getCalendarResourceGroups() {
        // Maps every stored group. Stream.toList returns an unmodifiable list.
        return dao.getAll().stream().map(calendarResourceMapper::toCalendarResourceGroup).toList();
    }

    @Override
    public CalendarResourceGroup getCalendarResourceGroup(Long id) throws CalendarResourceGroupNotFoundException {
        CalendarResourceGroupEntity calendarResourceGroupEntity = getCalendarResourceGroupEntity(id);
        return calendarResourceMapper.toCalendarResourceGroup(calendarResourceGroupEntity);
    }

    @Override
    public CalendarResourceGroup createCalendarResourceGroup(CalendarResourceGroup calendarResourceGroup) throws CalendarResourceGroupNotFoundException, EmptyPropertyException {
        // A null id means no group is excluded from the duplicate-name check, and the cycle check
        // is skipped.
        validate(calendarResourceGroup, null);
        // A null parent id makes a root group. A parent id with no matching group throws
        // CalendarResourceGroupNotFoundException.
        CalendarResourceGroupEntity parentCalendarResourceGroupEntity = Objects.isNull(calendarResourceGroup.getParentResourceGroupId()) ? null : getCalendarResourceGroupEntity(calendarResourceGroup.getParentResourceGroupId());
        CalendarResourceGroupEntity calendarResourceGroupEntity = calendarResourceMapper.toCalendarResourceGroupEntity(calendarResourceGroup, parentCalendarResourceGroupEntity);
        // Clears any id that came from the mapped input before saving.
        calendarResourceGroupEntity.setId(null);
        dao.save(calendarResourceGroupEntity);
        return calendarResourceMapper.toCalendarResourceGroup(calendarResourceGroupEntity);
    }

    @Override
    public CalendarResourceGroup updateCalendarResourceGroup(Long id, CalendarResourceGroup calendarResourceGroup) throws CalendarResourceGroupNotFoundException, EmptyPropertyException {
        // Passing the edited id turns on the parent-cycle check in validate.
        validate(calendarResourceGroup, id);

        CalendarResourceGroupEntity calendarResourceGroupEntity = getCalendarResourceGroupEntity(id);
        // StringUtils.trim keeps null as null, so a null description stays null.
        calendarResourceGroupEntity.setName(StringUtils.trim(calendarResourceGroup.getName()));
        calendarResourceGroupEntity.setDescription(StringUtils.trim(calendarResourceGroup.getDescription()));
        // A null parent id moves the group to the root.
        calendarResourceGroupEntity.setParentResourceGroup(
                Objects.isNull(calendarResourceGroup.getParentResourceGroupId()) ? null : getCalendarResourceGroupEntity(calendarResourceGroup.getParentResourceGroupId()));

        dao.update(calendarResourceGroupEntity);
        // Drops cached translations for this group's id after the change.
        configElementTranslationsCache.invalidateTranslations(TranslatedConfigElementType.CALENDAR_RESOURCE_GROUP, calendarResourceGroupEntity.getId());
        return calendarResourceMapper.toCalendarResourceGroup(calendarResourceGroupEntity);
    }

    @Override
    public void deleteCalendarResourceGroup(Long id) throws CalendarResourceGroupNotFoundException, CalendarResourceGroupNotEmptyException {
        CalendarResourceGroupEntity calendarResourceGroupEntity = getCalendarResourceGroupEntity(id);

        // Deletion is refused while the dao reports any child entity. The message names the group.
        if (dao.existsAnyChildEntity(calendarResourceGroupEntity)) {
            throw new CalendarResourceGroupNotEmptyException(
                    messageHelper.getMessage("Grupa_zasobow_nie_jest_pusta",
                            calendarResourceGroupEntity.getName()));
        }

        dao.delete(calendarResourceGroupEntity);
        // The id is still readable from the entity object after the delete call.
        configElementTranslationsCache.invalidateTranslations(TranslatedConfigElementType.CALENDAR_RESOURCE_GROUP, calendarResourceGroupEntity.getId());
    }

    @Override
    public List<CalendarResourceGroup> getCalendarResourceGroupsSeenByUser(String username) throws UserNotFoundException {
        // An unknown username throws UserNotFoundException before any share is read.
        User user = getUser(username);
        List<CalendarResourceShareEntity> shares = calendarResourceShareEntityDao.getCalendarResourceSharesForUser(user);

        Set<CalendarResourceGroupEntity> groups = new HashSet<>();
        Set<Long> processedGroupIds = new HashSet<>();
        // Seeds the queue with the groups that were shared directly. Shares with no group are
        // skipped here.
        Deque<CalendarResourceGroupEntity> groupQueue = shares.stream()
                .map(CalendarResourceShareEntity::getResourceGroup)
                .filter(Objects::nonNull)
                .collect(Collectors.toCollection(ArrayDeque::new));

        // Shared groups are visible together with all of their nested subgroups
        while (!groupQueue.isEmpty()) {
            // pop takes from the head and add appends to the tail, so the walk goes breadth first.
            CalendarResourceGroupEntity group = groupQueue.pop();
            // Ids guard against repeats, so each group is added once. For example, if groups A and
            // B are both shared and B is a child of A, B is queued twice and its second pop is
            // skipped.
            if (!processedGroupIds.contains(group.getId())) {
                groups.add(group);
                processedGroupIds.add(group.getId());
                // A null child collection is treated as having no subgroups.
                Optional.ofNullable(group.getResourceGroups())
                        .ifPresent(childGroups -> childGroups.stream()
                                .filter(childGroup -> !processedGroupIds.contains(childGroup.getId()))
                                .forEach(groupQueue::add));
            }
        }

        // Groups containing individually shared resources are visible as well
        shares.stream()
                .map(CalendarResourceShareEntity::getResource)
                .filter(Objects::nonNull)
                .map(CalendarResourceEntity::getResourceGroup)
                .filter(Objects::nonNull)
                .filter(resourceGroup -> !processedGroupIds.contains(resourceGroup.getId()))
                .forEach(groups::add);

        // The result order follows HashSet iteration and is not defined. Entities added by the
        // resource step are deduplicated through their equals and hashCode.
        return groups.stream()
                .map(calendarResourceMapper::toCalendarResourceGroup)
                .toList();
    }

    /**
     * A null from dao.get becomes CalendarResourceGroupNotFoundException, with a localized message
     * that includes the id.
     */
    private CalendarResourceGroupEntity getCalendarResourceGroupEntity(Long id) {
        return Optional.ofNullable(dao.get(id))
                .orElseThrow(() -> new CalendarResourceGroupNotFoundException(
                        messageHelper.getMessage("Nie_znaleziono_grupy_zasobow_o_podanym_id", id)));
    }

    /**
     * A null from the finder becomes UserNotFoundException, with the username in the message.
     */
    private User getUser(String username) {
        return Optional.ofNullable(userFinder.findByUserName(username))
                .orElseThrow(() -> new UserNotFoundException(
                        messageHelper.getMessage("Nie_znaleziono_uzytkownika_o_loginie", username)));
    }

    /**
     * Checks run in this order: blank name, duplicate name, then parent cycle. The first failure
     * throws.
     */
    private void validate(CalendarResourceGroup calendarResourceGroup, @Nullable Long resourceGroupId) {
        // isBlank covers a null, empty or whitespace-only name.
        if (StringUtils.isBlank(calendarResourceGroup.getName()))
            throw new EmptyPropertyException("name",
                    messageHelper.getMessage("Nie_zdefiniowano_wymaganego_pola",
                            messageHelper.getMessage("Nazwa")));

        // The trimmed name is checked here, as the trimmed name is stored on update.
        if (dao.existsResourceGroupWithSameNameAndParentGroup(
                StringUtils.trim(calendarResourceGroup.getName()),
                calendarResourceGroup.getParentResourceGroupId(),
                resourceGroupId)) {
            // The message shows the name as given, not trimmed.
            throw new IllegalArgumentException(messageHelper.getMessage(
                    "Grupa_zasobow_o_nazwie_istnieje_juz_w_wybranej_grupie",
                    calendarResourceGroup.getName()));
        }

        // The cycle check runs only on update, for the edited group's id, when a parent is set.
        if (Objects.nonNull(resourceGroupId) &&
                Objects.nonNull(calendarResourceGroup.getParentResourceGroupId()))
            validateParentGroup(resourceGroupId, calendarResourceGroup.getParentResourceGroupId());
    }

    /**
     * Rejects a parent that is the group itself or has the group as an ancestor.
     */
    private void validateParentGroup(Long groupId, Long parentId) {
        // A null parent means a root group, so there is nothing to check.
        if (Objects.isNull(parentId)) {
            return;
        }

        // Direct self-parenting is rejected without any lookup.
        if (groupId.equals(parentId))
            throw new IllegalArgumentException(
                    messageHelper.getMessage("Grupa_zasobow_nie_moze_byc_nadrzedna_dla_samej_siebie"));

        // Walk up the parent chain to detect a cycle back to this group; a repeated id ends the walk
        Set<Long> visitedIds = new HashSet<>();
        // visitedIds.add returns false for an id already seen, so a cycle already stored in the
        // data that does not pass through groupId ends the walk. For example, editing group 5 with
        // parent 7, where 7's parent is 9 and 9's parent is 5: the walk reads 7, then 9, then 5,
        // and throws.
        while (parentId != null && visitedIds.add(parentId)) {
            CalendarResourceGroupEntity parentEntity = dao.get(parentId);
            // A parent id with no stored group ends the walk without an error.
            if (parentEntity == null) {
                break;
            }

            // The group is mapped to read its id and its parent id.
            CalendarResourceGroup parentGroup = calendarResourceMapper.toCalendarResourceGroup(parentEntity);
            if (Objects.nonNull(groupId) && groupId.equals(parentGroup.getId())) {
                throw new IllegalArgumentException(messageHelper.getMessage("Wykryto_zamkniety_cykl_zaleznosci_miedzy_grupami_zasobow"));
            }

            parentId = parentGroup.getParentResourceGroupId();
        }
    }
}
