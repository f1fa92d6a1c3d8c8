/*
 * Calendar of type PROCESS whose entries come from a process definition. It names the variables
 * holding each entry's start and end, a duration in minutes, an all-day flag, name and description
 * templates, filter criteria, and settings that control creation.
 */
package com.valdador.pwfl.calendar;

import com.valdador.pwfl.calendar.process.ProcessCalendarCriteria;
import com.valdador.pwfl.calendar.process.ProcessCreateRestriction;
import com.valdador.pwfl.calendar.process.ProcessCreateType;

import java.util.Set;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.SuperBuilder;

@Getter
@Setter
@SuperBuilder
public final class ProcessCalendar extends Calendar {

    private String processDefId;

    /**
     * Variable ids are kept as strings and are not checked here.
     */
    private String variableIdStartDateTime;

    private String variableIdEndDateTime;

    private Long durationMinutes;

    private boolean allDay;

    private String nameTemplate;

    private String nameTemplateMonth;

    private String nameTemplateWeek;

    private String nameTemplateDay;

    private String descriptionTemplate;

    /**
     * These initial values apply when the id or share-link constructors are used: the default
     * restrictions, with creation DISABLED.
     */
    private ProcessCreateRestriction processCreateRestriction = ProcessCreateRestriction.defaultRestrictions();

    private ProcessCreateType processCreateType = ProcessCreateType.DISABLED;

    /**
     * May be null when no criteria are set.
     */
    private Set<ProcessCalendarCriteria> criteria;

    @Override
    public CalendarType getCalendarType() {
        return CalendarType.PROCESS;
    }

    /**
     * Like the other subclasses, it passes either a numeric id or a share-link id to the parent.
     */
    public ProcessCalendar(final Long id) {
        super(id);
    }

    public ProcessCalendar(final String shareLinkId) {
        super(shareLinkId);
    }
}
