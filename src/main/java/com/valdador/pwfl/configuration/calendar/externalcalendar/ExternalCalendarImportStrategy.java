/*
 * Imports the selected external calendars from a configuration DTO container into the target
 * system. shouldExecute runs the import only when the external-calendar section exists and is
 * selected. importCalendars loads the existing calendars once, then for each selected DTO resolves
 * the owner by user name and matches a stored calendar by name and owner. A matched calendar is
 * updated only in override mode, and its shares are replaced; an unmatched one is created and
 * given new shares. Each create or update is added to the audit and logged.
 */
package com.valdador.pwfl.configuration.calendar.externalcalendar;

import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserGroup;
import com.valdador.pwfl.calendar.ExternalCalendar;
import com.valdador.pwfl.calendar.external.ExternalCalendarEntity;
import com.valdador.pwfl.calendar.external.ExternalCalendarMapper;
import com.valdador.pwfl.calendar.external.ExternalCalendarShareEntity;
import com.valdador.pwfl.calendar.external.api.ExternalCalendarService;
import com.valdador.pwfl.calendar.external.api.ExternalCalendarShareService;
import com.valdador.pwfl.configuration.audit.ConfigurationTransferAudit;
import com.valdador.pwfl.configuration.calendar.AbstractCalendarImportStrategy;
import com.valdador.pwfl.configuration.calendar.CalendarImportStrategy;
import com.valdador.pwfl.configuration.dto.calendar.ConfigurationDtoCalendarShare;
import com.valdador.pwfl.configuration.dto.calendar.ConfigurationDtoCalendarsContainer;
import com.valdador.pwfl.configuration.dto.calendar.externalcalendar.ConfigurationDtoExternalCalendar;

import java.util.List;
import java.util.Optional;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.stereotype.Component;

@Component
@AllArgsConstructor
@Slf4j
public class ExternalCalendarImportStrategy extends AbstractCalendarImportStrategy implements CalendarImportStrategy {
    private final ExternalCalendarService externalCalendarService;
    private final ExternalCalendarShareService externalCalendarShareService;
    private final ExternalCalendarMapper externalCalendarMapper;

    @Override
    public boolean shouldExecute(ConfigurationDtoCalendarsContainer calendars) {
        // The null check comes first because the section can be absent from the container; the
        // metadata's selected flag then decides.
        return calendars.getExternalCalendars() != null && calendars.getExternalCalendars().getMetadata().isSelected();
    }

    @Override
    public void importCalendars(ConfigurationDtoCalendarsContainer calendars, List<User> allUsersInBase,
                                List<UserGroup> allGroupsInBase,
                                ConfigurationTransferAudit importAudit, boolean isOverrideMode) {
        List<ConfigurationDtoExternalCalendar> selectedExternalCalendars =
                calendars.getExternalCalendars().getOnlySelectedElements();
        // Nothing is fetched when no element is selected.
        if (CollectionUtils.isEmpty(selectedExternalCalendars)) return;
        // Fetched once before the loop, and calendars created in the loop are not added to it, so
        // two DTOs with the same name and owner in one import are both created.
        final List<ExternalCalendarEntity> externalCalendars = externalCalendarService.getAll();

        for (ConfigurationDtoExternalCalendar dto : selectedExternalCalendars) {
            // An owner that fails validateUserExists skips this calendar and its shares; the loop
            // goes on with the next DTO.
            if (!validateUserExists(dto.getOwner(), dto.getName(), allUsersInBase)) continue;
            // If the owner still cannot be found, the exception leaves importCalendars and stops
            // the remaining DTOs.
            User owner = findUser(allUsersInBase, dto.getOwner())
                    .orElseThrow(() -> new IllegalArgumentException("User " + dto.getOwner() + " not exist in imported users"));

            // The match needs both the same name and the same owner, so a calendar with the same
            // name under another user counts as new.
            Optional<ExternalCalendarEntity> externalCalendarInBase = externalCalendars.stream()
                    .filter(externalCalendar -> externalCalendar.getName().equals(dto.getName())
                            && owner.equals(externalCalendar.getOwner()))
                    .findFirst();

            if (externalCalendarInBase.isPresent()) {
                // Without override mode an existing calendar is left as it is, with no audit entry
                // and no log line.
                if (isOverrideMode) {
                    ExternalCalendarEntity existingCalendar = externalCalendarInBase.get();
                    updateExternalCalendar(existingCalendar, dto);
                    // Old shares are deleted before the new ones are created, so the stored shares
                    // match the DTO's list instead of adding to it.
                    removeExternalCalendarShares(existingCalendar);
                    createExternalCalendarShares(existingCalendar.getId(), dto, allUsersInBase, allGroupsInBase, owner);
                    importAudit.addElement(ConfigurationTransferAudit.ElementType.EXTERNAL_CALENDARS, dto.getName());
                    logSuccessfulUpdateImport("External calendar", dto.getName(), null);
                }
            } else {
                ExternalCalendar externalCalendarToCreate = buildExternalCalendar(dto, owner);
                // The id of the created calendar is needed because shares are attached by calendar
                // id.
                Long id = externalCalendarService.createCalendar(externalCalendarToCreate).getId();
                createExternalCalendarShares(id, dto, allUsersInBase, allGroupsInBase, owner);
                importAudit.addElement(ConfigurationTransferAudit.ElementType.EXTERNAL_CALENDARS, dto.getName());
                logSuccessfulImport("External calendar", dto.getName(), null);
            }
        }
    }

    /**
     * Maps the stored entity to an ExternalCalendar and overwrites only URL, sync interval and
     * color from the DTO, keeping name and owner, which were the match key. It saves, then calls
     * resetExternalCalendarSyncedEvents for the same id on every update, even when the URL is
     * unchanged.
     */
    private void updateExternalCalendar(ExternalCalendarEntity existingCalendar, ConfigurationDtoExternalCalendar dto) {
        ExternalCalendar externalCalendar = externalCalendarMapper.toExternalCalendar(existingCalendar);
        externalCalendar.setUrl(dto.getUrl());
        externalCalendar.setSyncIntervalMinutes(dto.getSyncIntervalMinutes());
        externalCalendar.setColor(dto.getColor());
        externalCalendarService.updateCalendar(existingCalendar.getId(), externalCalendar);
        externalCalendarService.resetExternalCalendarSyncedEvents(existingCalendar.getId());
    }

    private ExternalCalendar buildExternalCalendar(ConfigurationDtoExternalCalendar dto, User owner) {
        return ExternalCalendar.builder()
                .name(dto.getName())
                .owner(owner)
                .url(dto.getUrl())
                .syncIntervalMinutes(dto.getSyncIntervalMinutes())
                .color(dto.getColor())
                .build();
    }

    /**
     * Deletes shares one at a time, passing the calendar's stored owner with each delete.
     */
    private void removeExternalCalendarShares(ExternalCalendarEntity existingCalendar) {
        externalCalendarShareService.getExternalCalendarSharesForCalendar(existingCalendar.getId())
                .forEach(share -> externalCalendarShareService.deleteExternalCalendarShare(share.getId(), existingCalendar.getOwner()));
    }

    private void createExternalCalendarShares(Long calendarId, ConfigurationDtoExternalCalendar dto,
                                              List<User> allUsersInBase, List<UserGroup> allGroupsInBase, User owner) {
        // A null or empty share list creates no shares, but getShares() itself must not be null.
        if (CollectionUtils.isNotEmpty(dto.getShares().getList())) {
            for (ConfigurationDtoCalendarShare shareDto : dto.getShares().getList()) {
                createExternalCalendarShareIfValid(calendarId, shareDto, allUsersInBase, allGroupsInBase, owner);
            }
        }
    }

    /**
     * Reloads the calendar by id for each share. Any exception, including a failed lookup or save,
     * is logged and swallowed, so one bad share never stops the other shares or the calendar
     * import.
     */
    private void createExternalCalendarShareIfValid(Long calendarId, ConfigurationDtoCalendarShare shareDto,
                                                    List<User> allUsersInBase, List<UserGroup> allGroupsInBase, User owner) {
        try {
            ExternalCalendarEntity externalCalendar = externalCalendarService.get(calendarId);
            ExternalCalendarShareEntity.ExternalCalendarShareEntityBuilder entityBuilder = ExternalCalendarShareEntity.builder()
                    .calendar(externalCalendar);

            // A user or group name that is not in the target system is simply left off. If both
            // are missing, the share is skipped.
            Optional<User> user = findUser(allUsersInBase, shareDto.getUser());
            user.ifPresent(entityBuilder::user);

            Optional<UserGroup> userGroup = findGroup(allGroupsInBase, shareDto.getGroup());
            userGroup.ifPresent(entityBuilder::group);
            if (!user.isPresent() && !userGroup.isPresent()) {
                log.warn("External calendar share skipped: user '{}' and group '{}' not found.", shareDto.getUser(), shareDto.getGroup());
                return;
            }

            externalCalendarShareService.save(entityBuilder.build());
        } catch (Exception e) {
            log.error("Failed to create external calendar share: {}", e.getMessage(), e);
        }
    }

    /**
     * Routes the base class's share hook to the external-calendar share creation.
     */
    @Override
    protected void createCalendarShareIfValid(Long calendarId, ConfigurationDtoCalendarShare shareDto,
                                              List<User> allUsersInBase, List<UserGroup> allGroupsInBase, User owner) {
        createExternalCalendarShareIfValid(calendarId, shareDto, allUsersInBase, allGroupsInBase, owner);
    }
}
