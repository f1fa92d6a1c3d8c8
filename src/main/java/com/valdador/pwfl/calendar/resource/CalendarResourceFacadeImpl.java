/*
 * Exposes calendar resources and their shares to callers as plain ids and DTOs, delegating all
 * work to the resource and share services. Create calls assemble a domain object with no id from
 * the arguments and return the id the service assigns. Reads map each domain resource through the
 * mapper into a CalendarResourceDto. The single-resource lookup turns the service's not-found
 * exception into an empty Optional, while the other methods let service exceptions pass through
 * unchanged.
 */
package com.valdador.pwfl.calendar.resource;

import com.valdador.plugin.framework.service.Provides;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.calendar.resource.exception.CalendarResourceNotFoundException;
import com.valdador.pwfl.calendar.resource.share.CalendarResourceShare;
import com.valdador.pwfl.calendar.resource.share.CalendarResourceShareService;

import java.util.List;
import java.util.Optional;

import lombok.AllArgsConstructor;

import org.springframework.stereotype.Service;

@AllArgsConstructor
@Service("calendarResourceFacade")
@Provides(CalendarResourceFacade.class)
public class CalendarResourceFacadeImpl implements CalendarResourceFacade {

    private final CalendarResourceService calendarResourceService;

    private final CalendarResourceShareService calendarResourceShareService;

    private final CalendarResourceMapper calendarResourceMapper;

    @Override
    public long createCalendarResource(String name, String description, Long resourceGroupId,
                                       CalendarResourceOverlappingEventsOptions allowOverlappingEvents) {
        CalendarResource calendarResource = CalendarResource.builder()
                .name(name)
                .description(description)
                .resourceGroupId(resourceGroupId)
                .allowOverlappingEvents(allowOverlappingEvents)
                .build();
        // The returned id comes from the saved object the service hands back, not from the
        // builder, which sets no id.
        return calendarResourceService.createCalendarResource(calendarResource).getId();
    }

    @Override
    public void deleteCalendarResource(long id) {
        calendarResourceService.deleteCalendarResource(id);
    }

    @Override
    public long createCalendarResourceShareForUser(long id, String username) {
        // A user share carries only the resource id and username; group and resource group stay
        // unset, so the same share type can also describe group shares and resource-group shares.
        CalendarResourceShare calendarResourceShare = CalendarResourceShare.builder()
                .resourceId(id)
                .username(username)
                .build();
        return calendarResourceShareService.createCalendarResourceShare(calendarResourceShare).getId();
    }

    @Override
    public long createCalendarResourceShareForGroup(long id, String group) {
        CalendarResourceShare calendarResourceShare = CalendarResourceShare.builder()
                .resourceId(id)
                .group(group)
                .build();
        return calendarResourceShareService.createCalendarResourceShare(calendarResourceShare).getId();
    }

    @Override
    public void deleteCalendarResourceShare(long id) {
        calendarResourceShareService.deleteCalendarResourceShare(id);
    }

    @Override
    public List<CalendarResourceDto> getAllResources() {
        // Stream.toList gives an unmodifiable list, so callers must copy it before adding or
        // removing entries.
        return calendarResourceService.getCalendarResources().stream()
                .map(calendarResourceMapper::toCalendarResourceDto)
                .toList();
    }

    @Override
    public List<CalendarResourceDto> getResourcesForUser(User user) {
        return calendarResourceService.getCalendarResourcesForUser(user).stream()
                .map(calendarResourceMapper::toCalendarResourceDto)
                .toList();
    }

    @Override
    public Optional<CalendarResourceDto> getResource(long id) {
        try {
            // A null result and the not-found exception both end as Optional.empty, so callers get
            // an empty Optional rather than this exception for a missing id.
            return Optional.ofNullable(calendarResourceService.getCalendarResource(id))
                    .map(calendarResourceMapper::toCalendarResourceDto);
        } catch (CalendarResourceNotFoundException e) {
            return Optional.empty();
        }
    }
}
