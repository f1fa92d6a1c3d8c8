/*
 * Converts calendar resources, resource groups and shares between persistence entities, domain
 * objects and DTOs. Entity builders take related entities already loaded by the caller, while
 * domain objects keep only the related ids, so converting back needs the caller to look those
 * entities up again. Reading an entity into a resource or group also fetches its translated name
 * and description from the matching translation service; writing to an entity ignores the
 * translations.
 */
package com.valdador.pwfl.calendar.resource;

import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserGroup;
import com.valdador.pwfl.calendar.resource.group.CalendarResourceGroup;
import com.valdador.pwfl.calendar.resource.group.CalendarResourceGroupEntity;
import com.valdador.pwfl.calendar.resource.group.CalendarResourceGroupTranslationService;
import com.valdador.pwfl.calendar.resource.share.CalendarResourceShare;
import com.valdador.pwfl.calendar.resource.share.CalendarResourceShareEntity;
import com.valdador.pwfl.translation.configElements.TranslatedFieldType;

import java.util.Optional;

import javax.annotation.Nullable;

import lombok.AllArgsConstructor;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@AllArgsConstructor(onConstructor = @__(@Autowired))
@Component
public class CalendarResourceMapper {

    private final CalendarResourceTranslationService calendarResourceTranslationService;

    private final CalendarResourceGroupTranslationService calendarResourceGroupTranslationService;

    public CalendarResourceGroupEntity toCalendarResourceGroupEntity(CalendarResourceGroup calendarResourceGroup,
                                                                     @Nullable CalendarResourceGroupEntity parentResourceGroup) {
        // StringUtils.trim is null-safe, so a missing name or description stays null, while
        // surrounding spaces are stripped, turning "  Room A " into "Room A".
        return CalendarResourceGroupEntity.builder()
                .id(calendarResourceGroup.getId())
                .name(StringUtils.trim(calendarResourceGroup.getName()))
                .description(StringUtils.trim(calendarResourceGroup.getDescription()))
                .parentResourceGroup(parentResourceGroup)
                .build();
    }

    public CalendarResourceGroup toCalendarResourceGroup(CalendarResourceGroupEntity calendarResourceGroupEntity) {
        // A group with no parent entity maps to a null parent id rather than failing on getId.
        // Each call also makes two translation lookups keyed by the entity id, one for NAME and
        // one for DESCRIPTION, so mapping a list of n groups makes 2n lookups.
        return CalendarResourceGroup.builder()
                .id(calendarResourceGroupEntity.getId())
                .name(calendarResourceGroupEntity.getName())
                .description(calendarResourceGroupEntity.getDescription())
                .parentResourceGroupId(calendarResourceGroupEntity.getParentResourceGroup() == null
                        ? null
                        : calendarResourceGroupEntity.getParentResourceGroup().getId())
                .translatedName(calendarResourceGroupTranslationService.getCalendarResourceGroupTranslation(calendarResourceGroupEntity.getId(),
                        TranslatedFieldType.NAME))
                .translatedDescription(calendarResourceGroupTranslationService.getCalendarResourceGroupTranslation(calendarResourceGroupEntity.getId(),
                        TranslatedFieldType.DESCRIPTION))
                .build();
    }

    public CalendarResourceEntity toCalendarResourceEntity(CalendarResource calendarResource,
                                                           @Nullable CalendarResourceGroupEntity calendarResourceGroup) {
        // Translated fields are not written to the entity, and the id is copied as is, including
        // null for a resource that has none yet; name and description are trimmed as for groups.
        return CalendarResourceEntity.builder()
                .id(calendarResource.getId())
                .name(StringUtils.trim(calendarResource.getName()))
                .description(StringUtils.trim(calendarResource.getDescription()))
                .resourceGroup(calendarResourceGroup)
                .allowOverlappingEvents(calendarResource.getAllowOverlappingEvents())
                .inactive(calendarResource.isInactive())
                .build();
    }

    public CalendarResource toCalendarResource(CalendarResourceEntity calendarResourceEntity) {
        // A resource without a resource group is allowed and gets a null resourceGroupId.
        Long resourceGroupId = calendarResourceEntity.getResourceGroup() != null
                ? calendarResourceEntity.getResourceGroup().getId()
                : null;

        // As with groups, each resource costs two translation lookups, for name and description,
        // keyed by the entity id.
        return CalendarResource.builder()
                .id(calendarResourceEntity.getId())
                .name(calendarResourceEntity.getName())
                .description(calendarResourceEntity.getDescription())
                .resourceGroupId(resourceGroupId)
                .translatedName(calendarResourceTranslationService.getCalendarResourceTranslation(calendarResourceEntity.getId(),
                        TranslatedFieldType.NAME))
                .translatedDescription(calendarResourceTranslationService.getCalendarResourceTranslation(calendarResourceEntity.getId(),
                        TranslatedFieldType.DESCRIPTION))
                .allowOverlappingEvents(calendarResourceEntity.getAllowOverlappingEvents())
                .inactive(calendarResourceEntity.isInactive())
                .build();
    }

    public CalendarResourceShareEntity toCalendarResourceShareEntity(@Nullable User user, @Nullable UserGroup userGroup,
                                                                     @Nullable CalendarResourceEntity calendarResource,
                                                                     @Nullable CalendarResourceGroupEntity calendarResourceGroup) {
        // All four associations are set as given, possibly null, and no id is set; which
        // combination is meaningful, such as a user with a resource, is up to the caller.
        return CalendarResourceShareEntity.builder()
                .user(user)
                .group(userGroup)
                .resource(calendarResource)
                .resourceGroup(calendarResourceGroup)
                .build();
    }

    public CalendarResourceShare toCalendarResourceShare(CalendarResourceShareEntity calendarResourceShare) {
        // Each association is reduced to its identifier, with null wherever it is absent; a share
        // with a user and a resource group yields username and resourceGroupId set, with group and
        // resourceId null.
        String username = Optional.ofNullable(calendarResourceShare.getUser())
                .map(User::getUserName)
                .orElse(null);
        String group = Optional.ofNullable(calendarResourceShare.getGroup())
                .map(UserGroup::getName)
                .orElse(null);
        Long resourceId = Optional.ofNullable(calendarResourceShare.getResource())
                .map(CalendarResourceEntity::getId)
                .orElse(null);
        Long resourceGroupId = Optional.ofNullable(calendarResourceShare.getResourceGroup())
                .map(CalendarResourceGroupEntity::getId)
                .orElse(null);

        return CalendarResourceShare.builder()
                .id(calendarResourceShare.getId())
                .username(username)
                .group(group)
                .resourceId(resourceId)
                .resourceGroupId(resourceGroupId)
                .build();
    }

    public CalendarResourceDto toCalendarResourceDto(CalendarResource calendarResource) {
        // The DTO carries only id, name, description, group id and the overlap option;
        // translations and the inactive flag are dropped.
        return new CalendarResourceDto(
                calendarResource.getId(),
                calendarResource.getName(),
                calendarResource.getDescription(),
                calendarResource.getResourceGroupId(),
                calendarResource.getAllowOverlappingEvents()
        );
    }
}
