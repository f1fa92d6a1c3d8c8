/*
 * Imports the calendar resources selected in a configuration transfer, creating new ones or, in
 * override mode, updating matching ones. importCalendars loads all existing resources once,
 * matches each selected DTO by name plus group name, and hands the work to CalendarResourceHelper.
 * Each created or updated resource is recorded in the audit and logged. Matches found outside
 * override mode are left untouched and are not audited.
 */
package com.valdador.pwfl.configuration.calendar.resources;

import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserGroup;
import com.valdador.pwfl.calendar.resource.CalendarResourceEntity;
import com.valdador.pwfl.calendar.resource.CalendarResourceService;
import com.valdador.pwfl.configuration.audit.ConfigurationTransferAudit;
import com.valdador.pwfl.configuration.calendar.AbstractCalendarImportStrategy;
import com.valdador.pwfl.configuration.calendar.CalendarImportStrategy;
import com.valdador.pwfl.configuration.dto.calendar.ConfigurationDtoCalendarShare;
import com.valdador.pwfl.configuration.dto.calendar.ConfigurationDtoCalendarsContainer;
import com.valdador.pwfl.configuration.dto.calendar.resources.ConfigurationDtoCalendarResource;

import java.util.List;
import java.util.Objects;
import java.util.Optional;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Component;

@Slf4j
@Component
@Order(2)
@RequiredArgsConstructor
public class CalendarResourceImportStrategy extends AbstractCalendarImportStrategy implements CalendarImportStrategy {

    private final CalendarResourceService calendarResourceService;
    private final CalendarResourceHelper calendarResourceHelper;

    /**
     * Runs only when the container has a resources section whose metadata is selected; without a
     * section, getMetadata is never reached.
     */
    @Override
    public boolean shouldExecute(ConfigurationDtoCalendarsContainer calendars) {
        return calendars.getCalendarResources() != null &&
                calendars.getCalendarResources().getMetadata().isSelected();
    }

    @Override
    public void importCalendars(final ConfigurationDtoCalendarsContainer calendars,
                                final List<User> allUsersInBase,
                                final List<UserGroup> allGroupsInBase,
                                final ConfigurationTransferAudit importAudit,
                                final boolean isOverrideMode) {

        List<ConfigurationDtoCalendarResource> selectedResources = calendars.getCalendarResources().getOnlySelectedElements();
        if (CollectionUtils.isEmpty(selectedResources)){
            return;
        }

        // Loaded once before the loop, so resources created inside the loop are not in this list.
        List<CalendarResourceEntity> resourcesInBase = calendarResourceService.getAll();

        for (ConfigurationDtoCalendarResource dto : selectedResources) {

            // Name must be equal and group names must be equal, with null on both sides meaning no
            // group; "Desk" in group "Floor1" does not match "Desk" without a group.
            Optional<CalendarResourceEntity> resourceInBase = resourcesInBase.stream()
                    .filter(resource -> resource.getName().equals(dto.getName())
                            && Objects.equals(dto.getResourceGroup(), resource.getResourceGroup() != null ? resource.getResourceGroup().getName() : null))
                    .findAny();

            if (resourceInBase.isPresent()) {
                // Update, then clear old shares, then add imported ones, so the resource's shares
                // afterwards are only the file's valid ones.
                if (isOverrideMode) {
                    calendarResourceHelper.updateResource(resourceInBase.get(), dto);
                    removeResourceShares(resourceInBase.get());
                    createResourceShares(resourceInBase.get().getId(), dto, allUsersInBase, allGroupsInBase);

                    importAudit.addElement(ConfigurationTransferAudit.ElementType.CALENDAR_RESOURCES, dto.getName());
                    logSuccessfulUpdateImport("Calendar resource", dto.getName(), null);
                }
            } else {
                // Shares are attached using the id returned by the save.
                long id = calendarResourceHelper.createResource(dto);
                createResourceShares(id, dto, allUsersInBase, allGroupsInBase);

                importAudit.addElement(ConfigurationTransferAudit.ElementType.CALENDAR_RESOURCES, dto.getName());
                logSuccessfulImport("Calendar resource", dto.getName(), null);
            }
        }
    }

    private void removeResourceShares (CalendarResourceEntity resource) {
        calendarResourceHelper.removeSharesForResource(resource);
    }

    /**
     * Passes null as the resource group id, so each share points at the resource alone.
     * dto.getShares() must be non-null, while a null or empty list inside it means no shares.
     */
    private void createResourceShares(Long resourceId, ConfigurationDtoCalendarResource dto,
                               List<User> allUsersInBase, List<UserGroup> allGroupsInBase) {
        if (CollectionUtils.isNotEmpty(dto.getShares().getList())) {
            for (ConfigurationDtoCalendarShare shareDto : dto.getShares().getList()) {
                calendarResourceHelper.createResourceShareIfValid(resourceId, null, shareDto, allUsersInBase, allGroupsInBase);
            }
        }
    }

    @Override
    protected void createCalendarShareIfValid(Long calendarId, ConfigurationDtoCalendarShare calendarShare, List<User> allUsersInBase, List<UserGroup> allGroupsInBase, User calendarOwner) {
        // Resource shares are created through createResourceShares
    }
}
