/*
 * Imports the selected process calendars from a configuration container, creating new ones or
 * updating existing ones, and recreates their shares. shouldExecute gates the run on the section
 * being present and selected. importCalendars loads the existing calendars once, then handles each
 * selected DTO whose owner resolves. It matches a DTO to a stored calendar by name plus owner. A
 * match is updated and its shares are replaced only in override mode and is otherwise left alone;
 * an unmatched DTO is built and created, and its shares are added. Each applied calendar is
 * recorded in the audit, and any exception is logged and rethrown, which stops the loop.
 */
package com.valdador.pwfl.configuration.calendar.processcalendar;

import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserGroup;
import com.valdador.pwfl.calendar.ProcessCalendar;
import com.valdador.pwfl.calendar.process.ProcessCalendarCriteria;
import com.valdador.pwfl.calendar.process.ProcessCalendarCriteriaOperator;
import com.valdador.pwfl.calendar.process.ProcessCalendarCriteriaType;
import com.valdador.pwfl.calendar.process.ProcessCalendarEntity;
import com.valdador.pwfl.calendar.process.ProcessCalendarMapper;
import com.valdador.pwfl.calendar.process.ProcessCalendarShareEntity;
import com.valdador.pwfl.calendar.process.ProcessCreateRestriction;
import com.valdador.pwfl.calendar.process.ProcessCreateType;
import com.valdador.pwfl.calendar.process.api.ProcessCalendarService;
import com.valdador.pwfl.calendar.process.api.ProcessCalendarShareService;
import com.valdador.pwfl.configuration.audit.ConfigurationTransferAudit;
import com.valdador.pwfl.configuration.calendar.AbstractCalendarImportStrategy;
import com.valdador.pwfl.configuration.calendar.CalendarImportStrategy;
import com.valdador.pwfl.configuration.dto.calendar.ConfigurationDtoCalendarShare;
import com.valdador.pwfl.configuration.dto.calendar.ConfigurationDtoCalendarsContainer;
import com.valdador.pwfl.configuration.dto.calendar.processcalendar.ConfigurationDtoProcessCalendar;
import com.valdador.pwfl.configuration.dto.calendar.processcalendar.ConfigurationDtoProcessCalendarCriteria;

import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import lombok.RequiredArgsConstructor;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
@RequiredArgsConstructor
public class ProcessCalendarImportStrategy extends AbstractCalendarImportStrategy implements CalendarImportStrategy {

    private static final Logger log = LoggerFactory.getLogger(ProcessCalendarImportStrategy.class);

    private final ProcessCalendarService processCalendarService;
    private final ProcessCalendarShareService processCalendarShareService;
    private final ProcessCalendarMapper processCalendarMapper;

    /**
     * Returns true only when the process calendar section exists and its metadata is marked
     * selected; importCalendars depends on this, because it reads getProcessCalendars() without a
     * null check.
     */
    @Override
    public boolean shouldExecute(ConfigurationDtoCalendarsContainer calendars) {
        return calendars.getProcessCalendars() != null &&
                calendars.getProcessCalendars().getMetadata().isSelected();
    }

    @Override
    public void importCalendars(ConfigurationDtoCalendarsContainer calendars,
                                List<User> allUsersInBase,
                                List<UserGroup> allGroupsInBase,
                                ConfigurationTransferAudit importAudit,
                                boolean isOverrideMode) {
        List<ConfigurationDtoProcessCalendar> selectedProcessCalendars =
                calendars.getProcessCalendars().getOnlySelectedElements();

        // A null or empty selection returns before the service is queried, so nothing is read,
        // written or audited.
        if (CollectionUtils.isEmpty(selectedProcessCalendars)) {
            return;
        }

        // The stored calendars are fetched once before the loop, and calendars created inside the
        // loop are not added to this list. A later DTO with the same name and owner is therefore
        // not matched against one created earlier in the same run.
        List<ProcessCalendarEntity> processCalendars = processCalendarService.getAll();

        for (ConfigurationDtoProcessCalendar dto : selectedProcessCalendars) {
            // DTOs whose owner fails the inherited validation are skipped, and the loop continues
            // with the next one.
            if (!validateUserExists(dto.getOwner(), dto.getName(), allUsersInBase)) {
                continue;
            }

            try {
                // The exception is caught below, logged and rethrown, so an owner missing here
                // ends the whole import rather than skipping this calendar.
                User owner = findUser(allUsersInBase, dto.getOwner())
                        .orElseThrow(() -> new IllegalArgumentException(
                                "User " + dto.getOwner() + " not exist in imported users"));

                // A stored calendar counts as the same one only when both the name and the owner
                // (compared with User.equals) match. The same name under another owner leads to a
                // new calendar.
                Optional<ProcessCalendarEntity> processCalendarInBase = processCalendars.stream()
                        .filter(processCalendar ->
                                processCalendar.getName().equals(dto.getName()) &&
                                        processCalendar.getOwner().equals(owner))
                        .findFirst();

                if (processCalendarInBase.isPresent()) {
                    // Without override mode an existing calendar is left untouched and gets no
                    // audit entry or success log.
                    if (isOverrideMode) {
                        ProcessCalendarEntity existingProcessCalendar = processCalendarInBase.get();
                        updateProcessCalendar(dto, existingProcessCalendar);
                        // Existing shares are deleted before the imported ones are created, so the
                        // result replaces the stored shares instead of adding to them.
                        removeProcessCalendarShares(existingProcessCalendar);
                        createProcessCalendarShares(existingProcessCalendar.getId(), dto,
                                allUsersInBase, allGroupsInBase, owner);
                        importAudit.addElement(ConfigurationTransferAudit.ElementType.PROCESS_CALENDARS, dto.getName());
                        logSuccessfulImport("Process calendar", dto.getName(), null);
                    }
                } else {
                    ProcessCalendar calendarToCreate = buildProcessCalendarToCreate(dto, owner);
                    // The id of the newly created calendar is what the share creation below uses
                    // to reload the calendar for each share.
                    Long id = processCalendarService.createCalendar(calendarToCreate).getId();
                    createProcessCalendarShares(id, dto, allUsersInBase, allGroupsInBase, owner);
                    importAudit.addElement(ConfigurationTransferAudit.ElementType.PROCESS_CALENDARS, dto.getName());
                    logSuccessfulImport("Process calendar", dto.getName(), null);
                }
            } catch (Exception e) {
                logFailedImport("process calendar", dto.getName(), e);
                // Rethrowing after the log stops the remaining selected calendars from being
                // processed. Calendars handled earlier in the loop are not revisited.
                throw e;
            }
        }
    }

    /**
     * Starts from the mapped existing entity, so fields not set here (such as name and owner,
     * which form the match key) keep their stored values while the imported fields overwrite the
     * rest.
     */
    private void updateProcessCalendar(ConfigurationDtoProcessCalendar dto,
                                        ProcessCalendarEntity existingProcessCalendar) {
        ProcessCalendar processCalendar = processCalendarMapper.toProcessCalendar(existingProcessCalendar);
        processCalendar.setProcessDefId(dto.getProcessDefId());
        processCalendar.setVariableIdStartDateTime(dto.getVariableIdStartDateTime());
        processCalendar.setVariableIdEndDateTime(dto.getVariableIdEndDateTime());
        processCalendar.setDurationMinutes(dto.getDurationMinutes());
        processCalendar.setAllDay(dto.isAllDay());
        processCalendar.setNameTemplate(dto.getNameTemplate());
        processCalendar.setNameTemplateMonth(dto.getNameTemplateMonth());
        processCalendar.setNameTemplateWeek(dto.getNameTemplateWeek());
        processCalendar.setNameTemplateDay(dto.getNameTemplateDay());
        processCalendar.setDescriptionTemplate(dto.getDescriptionTemplate());
        processCalendar.setProcessCreateRestriction(
                new ProcessCreateRestriction(dto.isAllowWorkdays(), dto.isAllowSaturdays(), dto.isAllowHolidays())
        );
        // A blank create type keeps the stored value. A non-blank one must equal an enum constant
        // name exactly, or valueOf throws IllegalArgumentException, which reaches the catch in
        // importCalendars.
        if (StringUtils.isNotBlank(dto.getProcessCreateType())) {
            processCalendar.setProcessCreateType(ProcessCreateType.valueOf(dto.getProcessCreateType()));
        }
        processCalendar.setColor(dto.getColor());
        // Criteria are always replaced on update, even with an empty set, whereas the create path
        // sets them only when the DTO list is non-empty.
        Set<ProcessCalendarCriteria> processCalendarCriteria = createProcessCalendarCriteria(dto);
        processCalendar.setCriteria(processCalendarCriteria);

        processCalendarService.updateCalendar(existingProcessCalendar.getId(), processCalendar);
    }

    private void removeProcessCalendarShares(ProcessCalendarEntity existingProcessCalendar) {
        // Each share is deleted by id, with the calendar's stored owner passed along to the delete
        // call.
        processCalendarShareService.getProcessCalendarSharesForCalendar(existingProcessCalendar.getId())
                .forEach(share -> processCalendarShareService.deleteProcessCalendarShare(share.getId(),
                        existingProcessCalendar.getOwner()));
    }

    private ProcessCalendar buildProcessCalendarToCreate(ConfigurationDtoProcessCalendar dto, User owner) {
        ProcessCreateRestriction processCreateRestriction = new ProcessCreateRestriction(
                dto.isAllowWorkdays(), dto.isAllowSaturdays(), dto.isAllowHolidays()
        );

        // Name and owner are set only on creation; the update path never changes them.
        ProcessCalendar.ProcessCalendarBuilder<?, ?> processCalendarBuilder = ProcessCalendar.builder()
                .name(dto.getName())
                .owner(owner)
                .processDefId(dto.getProcessDefId())
                .variableIdStartDateTime(dto.getVariableIdStartDateTime())
                .variableIdEndDateTime(dto.getVariableIdEndDateTime())
                .durationMinutes(dto.getDurationMinutes())
                .allDay(dto.isAllDay())
                .nameTemplate(dto.getNameTemplate())
                .nameTemplateMonth(dto.getNameTemplateMonth())
                .nameTemplateWeek(dto.getNameTemplateWeek())
                .nameTemplateDay(dto.getNameTemplateDay())
                .descriptionTemplate(dto.getDescriptionTemplate())
                .processCreateRestriction(processCreateRestriction)
                .color(dto.getColor());

        if (StringUtils.isNotBlank(dto.getProcessCreateType())) {
            processCalendarBuilder.processCreateType(ProcessCreateType.valueOf(dto.getProcessCreateType()));
        }
        // An empty criteria list leaves the builder's own default in place instead of setting an
        // empty set.
        if (CollectionUtils.isNotEmpty(dto.getCriteria().getList())) {
            processCalendarBuilder.criteria(createProcessCalendarCriteria(dto));
        }

        return processCalendarBuilder.build();
    }

    /**
     * Converts type and operator from their enum constant names. Any failure discards the whole
     * set: for three criteria where the third has an unknown operator name, valueOf throws, a
     * warning is logged and an empty set is returned instead of the first two.
     */
    private Set<ProcessCalendarCriteria> createProcessCalendarCriteria(ConfigurationDtoProcessCalendar dto) {
        try {
            Set<ProcessCalendarCriteria> criteriaSet = new HashSet<>();
            for (ConfigurationDtoProcessCalendarCriteria criteria : dto.getCriteria().getList()) {
                ProcessCalendarCriteria processCalendarCriteria = ProcessCalendarCriteria.builder()
                        .type(ProcessCalendarCriteriaType.valueOf(criteria.getType()))
                        .variableId(criteria.getVariableId())
                        .operator(ProcessCalendarCriteriaOperator.valueOf(criteria.getOperator()))
                        .value(criteria.getValue())
                        .build();
                criteriaSet.add(processCalendarCriteria);
            }
            return criteriaSet;
        } catch (Exception ex) {
            log.warn("Failed to set criteria for process calendar '{}': {}", dto.getName(), ex.getMessage());
            return new HashSet<>();
        }
    }

    private void createProcessCalendarShares(Long calendarId,
                                              ConfigurationDtoProcessCalendar dto,
                                              List<User> allUsersInBase,
                                              List<UserGroup> allGroupsInBase,
                                              User owner) {
        // A share list that is null or empty (as CollectionUtils treats them) creates nothing.
        if (CollectionUtils.isNotEmpty(dto.getShares().getList())) {
            for (ConfigurationDtoCalendarShare shareDto : dto.getShares().getList()) {
                createProcessCalendarShareIfValid(calendarId, shareDto, allUsersInBase, allGroupsInBase, owner);
            }
        }
    }

    private void createProcessCalendarShareIfValid(Long calendarId,
                                                    ConfigurationDtoCalendarShare shareDto,
                                                    List<User> allUsersInBase,
                                                    List<UserGroup> allGroupsInBase,
                                                    User owner) {
        // The calendar is fetched again by id for every share, so the share entity refers to the
        // stored calendar.
        ProcessCalendarEntity processCalendar = processCalendarService.get(calendarId);
        ProcessCalendarShareEntity.ProcessCalendarShareEntityBuilder entityBuilder = ProcessCalendarShareEntity.builder()
                .calendar(processCalendar);

        // User and group are resolved independently, so one share can carry both when both names
        // resolve.
        Optional<User> user = findUser(allUsersInBase, shareDto.getUser());
        user.ifPresent(entityBuilder::user);

        Optional<UserGroup> userGroup = findGroup(allGroupsInBase, shareDto.getGroup());
        userGroup.ifPresent(entityBuilder::group);

        // A share is saved only if at least one of the user or group was found; a share naming
        // only unknown users and groups is dropped without a log.
        if (user.isPresent() || userGroup.isPresent()) {
            processCalendarShareService.save(entityBuilder.build());
        }
    }

    /**
     * Delegates to the same logic, so shares created through the inherited path match those made
     * during import.
     */
    @Override
    protected void createCalendarShareIfValid(Long calendarId, ConfigurationDtoCalendarShare shareDto,
                                            List<User> allUsersInBase, List<UserGroup> allGroupsInBase,
                                            User owner) {
        createProcessCalendarShareIfValid(calendarId, shareDto, allUsersInBase, allGroupsInBase, owner);
    }
}
