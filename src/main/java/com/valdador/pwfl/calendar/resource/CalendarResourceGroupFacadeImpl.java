/*
 * Mirrors the resource facade for resource groups. It builds group and share domain objects from
 * plain arguments, hands them to the group and share services, and returns generated ids or DTOs
 * from the group mapper. Group shares reuse the resource share type and service, differing only in
 * setting resourceGroupId instead of resourceId.
 */
package com.valdador.pwfl.calendar.resource;

import com.valdador.plugin.framework.service.Provides;
import com.valdador.pwfl.calendar.resource.exception.CalendarResourceGroupNotFoundException;
import com.valdador.pwfl.calendar.resource.group.CalendarResourceGroup;
import com.valdador.pwfl.calendar.resource.group.CalendarResourceGroupService;
import com.valdador.pwfl.calendar.resource.share.CalendarResourceShare;
import com.valdador.pwfl.calendar.resource.share.CalendarResourceShareService;

import java.util.List;
import java.util.Optional;

import lombok.AllArgsConstructor;

import org.springframework.stereotype.Service;

@AllArgsConstructor
@Service("calendarResourceGroupFacade")
@Provides(CalendarResourceGroupFacade.class)
public class CalendarResourceGroupFacadeImpl implements CalendarResourceGroupFacade {

    private final CalendarResourceGroupService calendarResourceGroupService;

    private final CalendarResourceShareService calendarResourceShareService;

    private final CalendarResourceGroupMapper calendarResourceGroupMapper;

    @Override
    public long createCalendarResourceGroup(String name, String description, Long parentResourceGroupId) {
        // The parent id is passed through as given, possibly null; this method does no validation
        // of its own and returns the id assigned by the group service.
        CalendarResourceGroup calendarResourceGroup = CalendarResourceGroup.builder()
                .name(name)
                .description(description)
                .parentResourceGroupId(parentResourceGroupId)
                .build();
        return calendarResourceGroupService.createCalendarResourceGroup(calendarResourceGroup).getId();
    }

    @Override
    public void deleteCalendarResourceGroup(long id) {
        calendarResourceGroupService.deleteCalendarResourceGroup(id);
    }

    @Override
    public long createCalendarResourceGroupShareForUser(long id, String username) {
        // Only resourceGroupId and username are set, so the share points at the group rather than
        // at a single resource.
        CalendarResourceShare calendarResourceShare = CalendarResourceShare.builder()
                .resourceGroupId(id)
                .username(username)
                .build();
        return calendarResourceShareService.createCalendarResourceShare(calendarResourceShare).getId();
    }

    @Override
    public long createCalendarResourceShareGroupForGroup(long id, String group) {
        CalendarResourceShare calendarResourceShare = CalendarResourceShare.builder()
                .resourceGroupId(id)
                .group(group)
                .build();
        return calendarResourceShareService.createCalendarResourceShare(calendarResourceShare).getId();
    }

    @Override
    public void deleteCalendarResourceGroupShare(long id) {
        // Deletion goes through the same share service call as resource shares, since both kinds
        // are the same share type identified by its own id.
        calendarResourceShareService.deleteCalendarResourceShare(id);
    }

    @Override
    public List<CalendarResourceGroupDto> getAllCalendarResourceGroups() {
        return calendarResourceGroupService.getCalendarResourceGroups().stream()
                .map(calendarResourceGroupMapper::toCalendarResourceGroupDto)
                .toList();
    }

    @Override
    public Optional<CalendarResourceGroupDto> getCalendarResourceGroup(long id) {
        try {
            // A null group and the group-not-found exception both yield an empty Optional instead
            // of an error.
            return Optional.ofNullable(calendarResourceGroupService.getCalendarResourceGroup(id))
                    .map(calendarResourceGroupMapper::toCalendarResourceGroupDto);
        } catch (CalendarResourceGroupNotFoundException e) {
            return Optional.empty();
        }
    }
}
