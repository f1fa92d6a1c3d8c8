/*
 * Maps one process calendar row in pm_process_calendars: a required owner, a process definition
 * id, the names of the process variables that hold each event's start and optional end, and the
 * templates, day filters and colour used to present its events. Share, translation and criteria
 * rows point back to the calendar and are deleted with it, and criteria are also saved and merged
 * through it. The JOIN_ constants name the collection properties that queries join on.
 */
package com.valdador.pwfl.calendar;

import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.calendar.share.ProcessCalendarShareEntity;

import jakarta.persistence.CascadeType;
import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.OneToMany;
import jakarta.persistence.SequenceGenerator;
import jakarta.persistence.Table;
import jakarta.persistence.UniqueConstraint;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Entity
@Table(name = "pm_process_calendars", uniqueConstraints = @UniqueConstraint(columnNames = {"share_link_id"}))
@SequenceGenerator(name = "pm_process_calendars_id_seq", sequenceName = "pm_process_calendars_id_seq")
@Getter
@Setter
@AllArgsConstructor
@NoArgsConstructor
@Builder
public class ProcessCalendarEntity {

    // Property name of the shares collection; the DAO uses it as both join path and alias, so its
    // "shares.user" and "shares.group" restrictions depend on this value.
    public static final String JOIN_SHARES = "shares";

    // Property name of the criteria collection, for use as a join path in queries.
    public static final String JOIN_CRITERIA = "criteria";

    // Ids come from the pm_process_calendars_id_seq generator declared on the class.
    @Id
    @GeneratedValue(strategy = GenerationType.AUTO, generator = "pm_process_calendars_id_seq")
    private Long id;

    private String name;

    // Loaded eagerly with every calendar, and a calendar cannot be stored without one; the DAO's
    // ownership checks compare against this user.
    @ManyToOne(fetch = FetchType.EAGER)
    @JoinColumn(name = "owner_id", nullable = false)
    private User owner;

    @Column(name = "process_def_id", nullable = false)
    private String processDefId;

    // Holds the name of a process variable, not a date itself; it is the only required one of the
    // three timing columns.
    @Column(name = "variable_id_start_date_time", nullable = false)
    private String variableIdStartDateTime;

    // The end variable and the duration are both nullable at the column level.
    @Column(name = "variable_id_end_date_time")
    private String variableIdEndDateTime;

    @Column(name = "duration_minutes")
    private Long durationMinutes;

    @Column(name = "all_day", nullable = false)
    private boolean allDay;

    // Nullable, but the table-level unique constraint lets no two calendars hold the same link id,
    // so a lookup by it finds at most one.
    @Column(name = "share_link_id")
    private String shareLinkId;

    // One general name template and one each for month, week and day views; the schema requires
    // none of them.
    @Column(name = "name_template")
    private String nameTemplate;

    @Column(name = "name_template_month")
    private String nameTemplateMonth;

    @Column(name = "name_template_week")
    private String nameTemplateWeek;

    @Column(name = "name_template_day")
    private String nameTemplateDay;

    // Capped at 1000 characters by the column length.
    @Column(name = "description_template", length = 1000)
    private String descriptionTemplate;

    // Field initializers like this one are skipped by the Lombok builder unless marked as builder
    // defaults. This one is marked, so built instances and the no-arg constructor both start true.
    @Builder.Default
    @Column(name = "allow_workdays")
    private boolean allowWorkdays = true;

    @Column(name = "allow_saturdays")
    private boolean allowSaturdays;

    @Column(name = "allow_holidays")
    private boolean allowHolidays;

    // Stored by enum name, so renaming a constant breaks existing rows. The DISABLED default is
    // marked as a builder default, like allowWorkdays.
    @Builder.Default
    @Enumerated(EnumType.STRING)
    @Column(name = "process_create_type", nullable = false)
    private ProcessCreateType processCreateType = ProcessCreateType.DISABLED;

    // Deleting the calendar removes its shares, but saving the calendar does not save new shares.
    @OneToMany(mappedBy = "calendar", fetch = FetchType.LAZY, cascade = CascadeType.REMOVE)
    private List<ProcessCalendarShareEntity> shares;

    @Column(name = "color")
    private String color;

    // Translations point back through translatedEntity and, like shares, are removed with the
    // calendar but not saved through it.
    @OneToMany(fetch = FetchType.LAZY, mappedBy = "translatedEntity", cascade = CascadeType.REMOVE)
    private List<ProcessCalendarTranslation> translations;

    // The builder default keeps this an empty set instead of null on built instances, and cascade
    // ALL persists, merges and removes criteria together with the calendar.
    @Builder.Default
    @OneToMany(mappedBy = "calendar", fetch = FetchType.LAZY, cascade = CascadeType.ALL)
    private Set<ProcessCalendarCriteriaEntity> criteria = new HashSet<>();
}
