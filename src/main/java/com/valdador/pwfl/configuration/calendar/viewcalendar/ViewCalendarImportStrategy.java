/*
 * Imports view calendars from a configuration container into the database, the inverse of the
 * export converter that encodes each calendar's view as "viewName&;userName". For each selected
 * DTO, importCalendars checks the owner, resolves the encoded view against the views already
 * present, and looks for an existing calendar with the same name and owner. A match is rewritten
 * only in override mode, and its shares are then replaced. Otherwise a new calendar is created and
 * its shares are added. Views and calendars are loaded once per import, so calendars created
 * during the loop are not seen as matches for later DTOs.
 */
package com.valdador.pwfl.configuration.calendar.viewcalendar;

import com.talrarex.database.UserSearchViewTable;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserGroup;
import com.valdador.pwfl.calendar.ViewCalendar;
import com.valdador.pwfl.calendar.view.ViewCalendarEntity;
import com.valdador.pwfl.calendar.view.ViewCalendarMapper;
import com.valdador.pwfl.calendar.view.ViewCalendarShareEntity;
import com.valdador.pwfl.calendar.view.api.ViewCalendarService;
import com.valdador.pwfl.calendar.view.api.ViewCalendarShareService;
import com.valdador.pwfl.configuration.audit.ConfigurationTransferAudit;
import com.valdador.pwfl.configuration.calendar.AbstractCalendarImportStrategy;
import com.valdador.pwfl.configuration.calendar.CalendarImportStrategy;
import com.valdador.pwfl.configuration.dto.calendar.ConfigurationDtoCalendarShare;
import com.valdador.pwfl.configuration.dto.calendar.ConfigurationDtoCalendarsContainer;
import com.valdador.pwfl.configuration.dto.calendar.viewcalendar.ConfigurationDtoViewCalendar;
import com.valdador.pwfl.configuration.view.ConfigurationExportViews;

import java.util.List;
import java.util.Optional;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;

/**
 * Strategy for importing view calendars from configuration DTOs.
 * This class implements the CalendarImportStrategy interface specifically for view calendars,
 * handling the import of view calendar definitions and their shares from configuration DTOs.
 */
@Slf4j
@Component
@AllArgsConstructor
public class ViewCalendarImportStrategy extends AbstractCalendarImportStrategy implements CalendarImportStrategy {

    /**
     * Supplies the lookups for existing calendars plus the create and update calls; it also
     * reloads a calendar by id for each share.
     */
    private final ViewCalendarService viewCalendarService;
    private final ViewCalendarShareService viewCalendarShareService;
    /**
     * Provides the list of views that an imported calendar's encoded view string is resolved
     * against.
     */
    private final ConfigurationExportViews exportViews;
    /**
     * Turns an existing entity into the ViewCalendar model that updateCalendar expects.
     */
    private final ViewCalendarMapper viewCalendarMapper;

    @Override
    public boolean shouldExecute(ConfigurationDtoCalendarsContainer calendars) {
        // The view-calendar section may be absent from the container; the null check keeps
        // getMetadata from being called on it.
        return calendars.getViewCalendars() != null && calendars.getViewCalendars().getMetadata().isSelected();
    }

    @Override
    public void importCalendars(ConfigurationDtoCalendarsContainer calendars, List<User> allUsersInBase,
                                List<UserGroup> allGroupsInBase, ConfigurationTransferAudit importAudit,
                                boolean isOverrideMode) {
        List<ConfigurationDtoViewCalendar> selectedViewCalendars = calendars.getViewCalendars().getOnlySelectedElements();
        // Returning early skips loading every view and calendar when there is nothing to import.
        if (CollectionUtils.isEmpty(selectedViewCalendars)) {
            return;
        }

        List<UserSearchViewTable> allViewsInBase = exportViews.getAllViews();
        List<ViewCalendarEntity> viewCalendars = viewCalendarService.getAll();

        for (ConfigurationDtoViewCalendar dto : selectedViewCalendars) {
            if (!validateUserExists(dto.getOwner(), dto.getName(), allUsersInBase)) {
                continue;
            }
            // Throws when the owner name matches no loaded user. The exception leaves the method,
            // so the remaining DTOs are not imported.
            User owner = findUser(allUsersInBase, dto.getOwner())
                    .orElseThrow(() -> new IllegalArgumentException("User " + dto.getOwner() + " not exist in imported users"));
            UserSearchViewTable view = findView(dto.getView(),allViewsInBase);
            if (view == null) {
                log.warn("View calendar '{}' view '{}' not found in imported views. Calendar skipped.", dto.getName(), dto.getView());
                continue;
            }
            // A calendar counts as existing only when both name and owner match, so two owners may
            // each have a calendar with the same name.
            Optional<ViewCalendarEntity> viewCalendarInBase = viewCalendars.stream()
                    .filter(viewCalendar -> viewCalendar.getName().equals(dto.getName())
                                && viewCalendar.getOwner().equals(owner))
                    .findFirst();

            if (viewCalendarInBase.isPresent()) {
                // Without override mode an existing calendar is left as it is and is not added to
                // the audit.
                if (isOverrideMode) {
                    ViewCalendarEntity existingCalendar = viewCalendarInBase.get();
                    updateViewCalendar(existingCalendar, dto, view);
                    // Old shares are deleted before the DTO's shares are added, so the result is a
                    // replacement rather than a merge.
                    removeViewCalendarShares(existingCalendar);
                    createViewCalendarShares(existingCalendar.getId(), dto, allUsersInBase, allGroupsInBase,
                            owner);
                    importAudit.addElement(ConfigurationTransferAudit.ElementType.VIEW_CALENDARS, dto.getName());
                    logSuccessfulUpdateImport("View calendar", dto.getName(), "with view " + view.getViewName());
                }
            } else {
                ViewCalendar viewCalendarToCreate = buildViewCalendar(dto, owner, view);
                Long id = viewCalendarService.createCalendar(viewCalendarToCreate).getId();
                createViewCalendarShares(id, dto, allUsersInBase, allGroupsInBase, owner);
                importAudit.addElement(ConfigurationTransferAudit.ElementType.VIEW_CALENDARS, dto.getName());
                logSuccessfulImport("View calendar", dto.getName(), "with view " + view.getViewName());
            }
        }
    }

    private UserSearchViewTable findView(String viewString, List<UserSearchViewTable> allViewsInBase) {
        if (StringUtils.isBlank(viewString)) {
            return null;
        }
        // The limit of 2 splits only at the first separator. For example, "Open tasks&;admin"
        // gives view "Open tasks" and user "admin", while "a&;b&;c" gives "a" and "b&;c".
        String[] viewParts = viewString.split(ConfigurationDtoViewCalendarConverter.VIEW_NAME_AND_USERNAME_SEPARATOR,2);
        // A string without the separator yields one part and resolves to no view, which makes the
        // caller skip the calendar.
        if (viewParts.length != 2) {
            return null;
        }
        String viewName = viewParts[0];
        String userName = viewParts[1];
        // Both the view name and the owning user must match exactly, because different users can
        // own views with the same name.
        return allViewsInBase.stream()
                .filter(v -> v.getViewName().equals(viewName) && v.getUserName().equals(userName))
                .findFirst()
                .orElse(null);
    }

    private void updateViewCalendar(ViewCalendarEntity existingCalendar, ConfigurationDtoViewCalendar dto,
                                    UserSearchViewTable view) {
        // Starting from the mapped existing entity keeps its name and owner. Only the view and the
        // settings below are taken from the DTO, and shares are handled separately by the caller.
        ViewCalendar viewCalendar = viewCalendarMapper.toViewCalendar(existingCalendar);
        viewCalendar.setView(view);
        viewCalendar.setVariableIdStartDateTime(dto.getVariableIdStartDateTime());
        viewCalendar.setVariableIdEndDateTime(dto.getVariableIdEndDateTime());
        viewCalendar.setDurationMinutes(dto.getDurationMinutes());
        viewCalendar.setAllDay(dto.isAllDay());
        viewCalendar.setNameTemplate(dto.getNameTemplate());
        viewCalendar.setNameTemplateMonth(dto.getNameTemplateMonth());
        viewCalendar.setNameTemplateWeek(dto.getNameTemplateWeek());
        viewCalendar.setNameTemplateDay(dto.getNameTemplateDay());
        viewCalendar.setDescriptionTemplate(dto.getDescriptionTemplate());
        viewCalendar.setColor(dto.getColor());
        viewCalendarService.updateCalendar(existingCalendar.getId(), viewCalendar);
    }

    /**
     * Builds the model for a new calendar from the DTO, with the resolved owner and view objects
     * in place of their names. Shares are added after creation, once the calendar has an id.
     */
    private ViewCalendar buildViewCalendar(ConfigurationDtoViewCalendar dto, User owner, UserSearchViewTable view) {
        return ViewCalendar.builder()
                .name(dto.getName())
                .owner(owner)
                .variableIdStartDateTime(dto.getVariableIdStartDateTime())
                .variableIdEndDateTime(dto.getVariableIdEndDateTime())
                .durationMinutes(dto.getDurationMinutes())
                .allDay(dto.isAllDay())
                .nameTemplate(dto.getNameTemplate())
                .nameTemplateMonth(dto.getNameTemplateMonth())
                .nameTemplateWeek(dto.getNameTemplateWeek())
                .nameTemplateDay(dto.getNameTemplateDay())
                .descriptionTemplate(dto.getDescriptionTemplate())
                .color(dto.getColor())
                .view(view)
                .build();
    }

    private void removeViewCalendarShares(ViewCalendarEntity existingCalendar) {
        // Each share is deleted through the service together with the calendar's owner.
        viewCalendarShareService.getViewCalendarSharesForCalendar(existingCalendar.getId())
                .forEach(share -> viewCalendarShareService.deleteViewCalendarShare(share.getId(), existingCalendar.getOwner()));
    }

    private void createViewCalendarShares(Long calendarId, ConfigurationDtoViewCalendar dto, List<User> allUsersInBase,
                                      List<UserGroup> allGroupsInBase, User owner) {
        // An empty share list adds nothing, and any shares left on an updated calendar have
        // already been removed.
        if (CollectionUtils.isNotEmpty(dto.getShares().getList())) {
            for (ConfigurationDtoCalendarShare shareDto : dto.getShares().getList()) {
                createViewCalendarShareIfValid(calendarId, shareDto, allUsersInBase, allGroupsInBase, owner);
            }
        }
    }

    private void createViewCalendarShareIfValid(Long calendarId, ConfigurationDtoCalendarShare shareDto,
                                            List<User> allUsersInBase, List<UserGroup> allGroupsInBase, User owner) {
        // Catching every exception means one failing share is logged and skipped, while the other
        // shares and calendars still go through.
        try {
            // The calendar is fetched again for each share so the new share entity refers to the
            // persisted calendar.
            ViewCalendarEntity viewCalendar = viewCalendarService.get(calendarId);

            ViewCalendarShareEntity.ViewCalendarShareEntityBuilder entityBuilder = ViewCalendarShareEntity.builder()
                    .calendar(viewCalendar);

            // A user or group name that matches nothing is left unset. The share is still saved
            // with whatever did match, and skipped when neither matches.
            Optional<User> user = findUser(allUsersInBase, shareDto.getUser());
            user.ifPresent(entityBuilder::user);
            Optional<UserGroup> userGroup = findGroup(allGroupsInBase, shareDto.getGroup());
            userGroup.ifPresent(entityBuilder::group);
            if (!user.isPresent() && !userGroup.isPresent()) {
                log.warn("View calendar share skipped: user '{}' and group '{}' not found.", shareDto.getUser(), shareDto.getGroup());
                return;
            }

            viewCalendarShareService.save(entityBuilder.build());
        } catch (Exception e) {
            log.error("Failed to create view calendar share: {}", e.getMessage(), e);
        }
    }

    /**
     * Sends the shared share-creation hook declared by the base strategy to the view-calendar
     * version.
     */
    @Override
    protected void createCalendarShareIfValid(Long calendarId, ConfigurationDtoCalendarShare shareDto,
                                              List<User> allUsersInBase, List<UserGroup> allGroupsInBase,
                                              User owner) {
        createViewCalendarShareIfValid(calendarId, shareDto, allUsersInBase, allGroupsInBase, owner);
    }
}
