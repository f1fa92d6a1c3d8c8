/*
 * Converts between the stored ProcessCalendarEntity and the ProcessCalendar model, and between
 * criteria entities and ProcessCalendarCriteria. Reading copies every column, including the id,
 * and folds the three allow flags into one ProcessCreateRestriction. Writing spreads that
 * restriction back into the three flags. Writing builds a fresh entity with no id, shares,
 * translations or criteria, so those are set elsewhere; reading ignores shares and translations.
 * The two criteria methods copy the same five fields in each direction.
 */
package com.valdador.pwfl.calendar.process;

import com.valdador.pwfl.calendar.ProcessCalendar;

import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.stereotype.Component;

@Component
public class ProcessCalendarMapper {

    public ProcessCalendar toProcessCalendar(ProcessCalendarEntity processCalendarEntity) {
        // A builder-made entity can have null criteria, and this empty immutable set keeps the
        // model's criteria non-null. Reading the lazy collection of a managed entity needs an open
        // Hibernate session.
        Set<ProcessCalendarCriteria> criteria = Set.of();
        if (processCalendarEntity.getCriteria() != null) {
            criteria = processCalendarEntity.getCriteria().stream()
                    .map(this::toProcessCalendarCriteria)
                    .collect(Collectors.toSet());
        }

        // The entity's workdays, Saturdays and holidays flags are passed to
        // ProcessCreateRestriction in that order. The reverse mapping reads them back through the
        // accessors of the same names.
        return ProcessCalendar.builder()
                .id(processCalendarEntity.getId())
                .name(processCalendarEntity.getName())
                .owner(processCalendarEntity.getOwner())
                .processDefId(processCalendarEntity.getProcessDefId())
                .variableIdStartDateTime(processCalendarEntity.getVariableIdStartDateTime())
                .variableIdEndDateTime(processCalendarEntity.getVariableIdEndDateTime())
                .durationMinutes(processCalendarEntity.getDurationMinutes())
                .allDay(processCalendarEntity.isAllDay())
                .shareLinkId(processCalendarEntity.getShareLinkId())
                .nameTemplate(processCalendarEntity.getNameTemplate())
                .nameTemplateMonth(processCalendarEntity.getNameTemplateMonth())
                .nameTemplateWeek(processCalendarEntity.getNameTemplateWeek())
                .nameTemplateDay(processCalendarEntity.getNameTemplateDay())
                .descriptionTemplate(processCalendarEntity.getDescriptionTemplate())
                .color(processCalendarEntity.getColor())
                .processCreateRestriction(new ProcessCreateRestriction(
                        processCalendarEntity.isAllowWorkdays(),
                        processCalendarEntity.isAllowSaturdays(),
                        processCalendarEntity.isAllowHolidays()
                ))
                .processCreateType(processCalendarEntity.getProcessCreateType())
                .criteria(criteria)
                .build();
    }

    /**
     * The name and the restriction must be non-null, because trim and the restriction accessors
     * would throw NullPointerException. No id is copied, so the result is a new transient entity
     * and not an update of an existing row.
     */
    public ProcessCalendarEntity toProcessCalendarEntity(ProcessCalendar processCalendar) {
        // Trimming the name turns "  Team " into "Team", which is the form
        // existsCalendarWithSameNameAndOwner compares against.
        return ProcessCalendarEntity.builder()
                .name(processCalendar.getName().trim())
                .owner(processCalendar.getOwner())
                .processDefId(processCalendar.getProcessDefId())
                .variableIdStartDateTime(processCalendar.getVariableIdStartDateTime())
                .variableIdEndDateTime(processCalendar.getVariableIdEndDateTime())
                .durationMinutes(processCalendar.getDurationMinutes())
                .allDay(processCalendar.isAllDay())
                .shareLinkId(processCalendar.getShareLinkId())
                .nameTemplate(processCalendar.getNameTemplate())
                .nameTemplateMonth(processCalendar.getNameTemplateMonth())
                .nameTemplateWeek(processCalendar.getNameTemplateWeek())
                .nameTemplateDay(processCalendar.getNameTemplateDay())
                .descriptionTemplate(processCalendar.getDescriptionTemplate())
                .color(processCalendar.getColor())
                .allowWorkdays(processCalendar.getProcessCreateRestriction().allowWorkdays())
                .allowSaturdays(processCalendar.getProcessCreateRestriction().allowSaturdays())
                .allowHolidays(processCalendar.getProcessCreateRestriction().allowHolidays())
                .processCreateType(processCalendar.getProcessCreateType())
                .build();
    }

    /**
     * The id is carried over, so a criterion read and then written back keeps its identity.
     */
    public ProcessCalendarCriteria toProcessCalendarCriteria(ProcessCalendarCriteriaEntity criteriaEntity) {
        return ProcessCalendarCriteria.builder()
                .id(criteriaEntity.getId())
                .type(criteriaEntity.getType())
                .variableId(criteriaEntity.getVariableId())
                .operator(criteriaEntity.getOperator())
                .value(criteriaEntity.getValue())
                .build();
    }

    /**
     * Only the five value fields are set. The calendar reference, which owns the foreign key of
     * the criteria association, stays unset here, so the entity has to be linked to its calendar
     * before it is saved.
     */
    public ProcessCalendarCriteriaEntity toProcessCalendarCriteriaEntity(ProcessCalendarCriteria processCalendarCriteria) {
        return ProcessCalendarCriteriaEntity.builder()
                .id(processCalendarCriteria.getId())
                .type(processCalendarCriteria.getType())
                .variableId(processCalendarCriteria.getVariableId())
                .operator(processCalendarCriteria.getOperator())
                .value(processCalendarCriteria.getValue())
                .build();
    }
}
