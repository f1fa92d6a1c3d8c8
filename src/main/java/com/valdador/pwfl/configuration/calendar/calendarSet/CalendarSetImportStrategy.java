/*
 * Imports calendar sets from a configuration transfer container into the running system. For each
 * selected set whose owner passes the base-class user check, it looks up every listed calendar
 * among the owner's calendars by owner, type and name, and skips the whole set with a warning if
 * any is missing. A set that matches an existing one by name and owner is rewritten only in
 * override mode: its calendars are replaced and its shares are deleted and recreated. Otherwise it
 * is left alone. Sets with no match are created together with their shares. Each imported set is
 * recorded in the audit and logged.
 */
package com.valdador.pwfl.configuration.calendar.calendarSet;

import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserGroup;
import com.valdador.pwfl.calendar.Calendar;
import com.valdador.pwfl.calendar.CalendarType;
import com.valdador.pwfl.calendar.api.CalendarFacade;
import com.valdador.pwfl.calendar.calendarSet.CalendarSetService;
import com.valdador.pwfl.calendar.calendarSet.domain.CalendarId;
import com.valdador.pwfl.calendar.calendarSet.domain.CalendarSet;
import com.valdador.pwfl.calendar.calendarSet.domain.CalendarSetId;
import com.valdador.pwfl.calendar.calendarSet.domain.Calendars;
import com.valdador.pwfl.calendar.calendarSet.domain.Name;
import com.valdador.pwfl.calendar.calendarSet.domain.Owner;
import com.valdador.pwfl.calendar.calendarSet.domain.share.CalendarSetShare;
import com.valdador.pwfl.calendar.calendarSet.domain.share.Group;
import com.valdador.pwfl.calendar.calendarSet.domain.share.ShareTarget;
import com.valdador.pwfl.calendar.calendarSet.share.CalendarSetShareService;
import com.valdador.pwfl.configuration.audit.ConfigurationTransferAudit;
import com.valdador.pwfl.configuration.calendar.AbstractCalendarImportStrategy;
import com.valdador.pwfl.configuration.calendar.CalendarImportStrategy;
import com.valdador.pwfl.configuration.dto.calendar.ConfigurationDtoCalendarShare;
import com.valdador.pwfl.configuration.dto.calendar.ConfigurationDtoCalendarsContainer;
import com.valdador.pwfl.configuration.dto.calendar.calendarSet.ConfigurationDtoCalendarSet;
import com.valdador.pwfl.configuration.dto.calendar.calendarSet.ConfigurationDtoCalendarSetCalendar;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.experimental.FieldDefaults;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;

@Slf4j
@Component
@AllArgsConstructor
@FieldDefaults(level = AccessLevel.PRIVATE, makeFinal = true)
public class CalendarSetImportStrategy extends AbstractCalendarImportStrategy implements CalendarImportStrategy {

    CalendarSetService calendarSetService;
    CalendarSetShareService calendarSetShareService;
    CalendarFacade calendarFacade;

    @Override
    public boolean shouldExecute(ConfigurationDtoCalendarsContainer calendars) {
        // Runs only when the container has a calendar-set section and that section's metadata is
        // marked selected; the null check keeps getMetadata from being called on a missing
        // section.
        return calendars.getCalendarSets() != null &&
                calendars.getCalendarSets().getMetadata().isSelected();
    }

    @Override
    public void importCalendars(ConfigurationDtoCalendarsContainer calendars, List<User> allUsersInBase,
                                List<UserGroup> allGroupsInBase, ConfigurationTransferAudit importAudit, boolean isOverrideMode) {
        var selectedCalendarSets = calendars.getCalendarSets().getOnlySelectedElements();
        // CollectionUtils.isEmpty also treats null as empty, so neither case reaches any service
        // call.
        if (CollectionUtils.isEmpty(selectedCalendarSets)) {
            return;
        }

        // Existing sets are read once and reused for every DTO when looking for a name-and-owner
        // match.
        var calendarSets = calendarSetService.getAllCalendarSets();
        for (var dto : selectedCalendarSets) {

            // A false result from the inherited validateUserExists skips this set and moves to the
            // next DTO.
            if (!validateUserExists(dto.getOwner(), dto.getName(), allUsersInBase)) {
                continue;
            }

            // Unlike the skip above, an empty result here throws out of the loop and aborts the
            // rest of the import.
            User owner = findUser(allUsersInBase, dto.getOwner())
                    .orElseThrow(() -> new IllegalArgumentException("User " + dto.getOwner() + " not exist in imported users"));

            var userCalendars = calendarFacade.getCalendars(owner);
            List<CalendarId> calendarIds = new ArrayList<>();
            List<String> missingCalendars = new ArrayList<>();
            for (ConfigurationDtoCalendarSetCalendar calendarDto : dto.getCalendars().getList()) {
                // A calendar matches when it belongs to the owner and both its type and name equal
                // the DTO's. findAny returns any one of several calendars that share a name and
                // type. CalendarType.valueOf throws IllegalArgumentException for a type string
                // that names no constant, ending the import, once any owner calendar reaches that
                // filter.
                Optional<CalendarId> calendarId = userCalendars.stream()
                        .filter(calendar -> calendar.getOwner().equals(owner))
                        .filter(calendar -> calendar.getCalendarType().equals(CalendarType.valueOf(calendarDto.getType())))
                        .filter(calendar -> calendar.getName().equals(calendarDto.getName()))
                        .map(calendar -> new CalendarId(calendar.getId(), calendar.getCalendarType()))
                        .findAny();
                if (calendarId.isPresent()) {
                    calendarIds.add(calendarId.get());
                } else {
                    // Missing entries are kept as name[type], e.g. a USER calendar "Holidays"
                    // becomes "Holidays[USER]", so one warning can list them all.
                    missingCalendars.add("%s[%s]".formatted(calendarDto.getName(), calendarDto.getType()));
                }
            }

            // A single unresolved calendar skips the whole set; a partial set is never saved or
            // updated.
            if (!missingCalendars.isEmpty()) {
                log.warn("Calendar set '{}' calendars: {} not found in imported calendars. Calendar set skipped.",
                        dto.getName(), String.join(",", missingCalendars));
                continue;
            }

            // An existing set is identified by name plus owner id, compared through the Name and
            // Owner value types; the first match is used.
            Optional<CalendarSet> calendarSetInBase = calendarSets.stream()
                    .filter(cs -> cs.name().equals(new Name(dto.getName())) && cs.owner().equals(new Owner(dto.getOwner())))
                    .findFirst();

            if (calendarSetInBase.isPresent()) {
                // Without override mode an existing set is left unchanged and is not added to the
                // audit.
                if (isOverrideMode) {
                    CalendarSet existingCalendarSet = calendarSetInBase.get();
                    // The steps run in order: calendars are swapped first, then all current shares
                    // are deleted before the DTO's shares are created, so old shares do not pile
                    // up beside the imported ones.
                    updateCalendarSet(existingCalendarSet, owner, calendarIds);
                    removeCalendarSetShares(existingCalendarSet, owner);
                    createCalendarSetShares(existingCalendarSet.id(), dto, allUsersInBase, allGroupsInBase, owner);

                    importAudit.addElement(ConfigurationTransferAudit.ElementType.CALENDAR_SETS, dto.getName());
                    logSuccessfulImport("calendar set", dto.getName(), null);
                }
            } else {
                // Built with an empty share link. Shares are attached using the id of the instance
                // returned by createCalendarSet, not this local object.
                CalendarSet calendarSet = new CalendarSet(new Name(dto.getName()),
                        new Owner(dto.getOwner()),
                        new Calendars(calendarIds),
                        Optional.empty());
                var savedCalendarSet = calendarSetService.createCalendarSet(calendarSet);


                createCalendarSetShares(savedCalendarSet.id(), dto, allUsersInBase, allGroupsInBase, owner);
                importAudit.addElement(ConfigurationTransferAudit.ElementType.CALENDAR_SETS, dto.getName());
                logSuccessfulImport("calendar set", dto.getName(), null);
            }
        }
    }

    /**
     * Rebuilds the set with its id, name, owner and share link unchanged and only the calendar
     * list replaced, then saves it as the owner.
     */
    private void updateCalendarSet(CalendarSet existingCalendarSet, User owner, List<CalendarId> calendarIds) {
        CalendarSet importedCalendarSet = new CalendarSet(
                existingCalendarSet.id(),
                existingCalendarSet.name(),
                existingCalendarSet.owner(),
                new Calendars(calendarIds),
                existingCalendarSet.shareLinkId());

        calendarSetService.updateCalendarSet(existingCalendarSet.id(), owner, importedCalendarSet);
    }

    /**
     * Deletes, acting as the owner, each share the service currently returns for this set.
     */
    private void removeCalendarSetShares(CalendarSet calendarSet, User owner) {
        calendarSetShareService.getSharesForCalendarSet(calendarSet.id(), owner).forEach(
                share -> calendarSetShareService.deleteCalendarSetShare(share.id(), owner)
        );
    }

    private void createCalendarSetShares(CalendarSetId calendarSetId, ConfigurationDtoCalendarSet dto, List<User> allUsersInBase, List<UserGroup> allGroupsInBase, User owner) {
        // An empty share list creates nothing.
        if (CollectionUtils.isNotEmpty(dto.getShares().getList())) {
            for (ConfigurationDtoCalendarShare shareDto : dto.getShares().getList()) {
                createCalendarSetShareIfValid(calendarSetId, shareDto, allUsersInBase, allGroupsInBase, owner);
            }
        }
    }

    /**
     * A non-blank group id makes a group share; otherwise the user id is used as the target, even
     * if it is blank. Any exception from building or saving the share is logged and swallowed, so
     * one bad share does not stop the remaining shares or the set import.
     */
    private void createCalendarSetShareIfValid(CalendarSetId calendarSetId, ConfigurationDtoCalendarShare shareDto, List<User> allUsersInBase, List<UserGroup> allGroupsInBase, User owner) {
        try {
            ShareTarget shareTarget = StringUtils.isNotBlank(shareDto.getGroup())
                    ? new Group(shareDto.getGroup())
                    : new com.valdador.pwfl.calendar.calendarSet.domain.share.User(shareDto.getUser());
            CalendarSetShare share = new CalendarSetShare(calendarSetId, shareTarget);
            calendarSetShareService.createCalendarSetShare(share, owner);
        } catch (Exception e) {
            log.error("Failed to create external calendar share: {}", e.getMessage(), e);
        }
    }

    /**
     * Hook required by the base class: wraps the raw Long id in a CalendarSetId and delegates to
     * the set-specific method.
     */
    @Override
    protected void createCalendarShareIfValid(Long calendarSetId, ConfigurationDtoCalendarShare shareDto, List<User> allUsersInBase, List<UserGroup> allGroupsInBase, User owner) {
        createCalendarSetShareIfValid(new CalendarSetId(calendarSetId), shareDto, allUsersInBase, allGroupsInBase, owner);
    }

}
