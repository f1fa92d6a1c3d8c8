/*
 * Maps a process calendar to the table pm_process_calendars. A calendar names the process
 * definition it reads and the process variables that hold each event's start and end. It also
 * holds display templates, a colour, day-type creation flags and a required owner. Shares,
 * translations and criteria each hold the foreign key and point back here through their own
 * calendar or translatedEntity field.
 */
package com.valdador.pwfl.calendar.process;

import com.valdador.pwfl.administration.user.User;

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

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.experimental.FieldDefaults;

@Entity
@Getter
@Setter
@Builder
@FieldDefaults(level = AccessLevel.PRIVATE)
@Table(name = "pm_process_calendars", uniqueConstraints = @UniqueConstraint(columnNames = {"share_link_id"}))
@SequenceGenerator(name = "pm_process_calendars_id_seq", sequenceName = "pm_process_calendars_id_seq")
@AllArgsConstructor
@NoArgsConstructor
public class ProcessCalendarEntity {

    @Id
    @GeneratedValue(strategy = GenerationType.AUTO, generator = "pm_process_calendars_id_seq")
    Long id;

    String name;

    // Loaded together with every calendar and required at the column level, so each row must have
    // an owner.
    @ManyToOne(fetch = FetchType.EAGER)
    @JoinColumn(name = "owner_id", nullable = false)
    User owner;

    @Column(name = "process_def_id", nullable = false)
    String processDefId;

    @Column(name = "variable_id_start_date_time", nullable = false)
    String variableIdStartDateTime;

    @Column(name = "variable_id_end_date_time")
    String variableIdEndDateTime;

    @Column(name = "duration_minutes")
    Long durationMinutes;

    @Column(name = "all_day", nullable = false)
    boolean allDay;

    @Column(name = "share_link_id")
    String shareLinkId;

    @Column(name = "name_template")
    String nameTemplate;

    @Column(name = "name_template_month")
    String nameTemplateMonth;

    @Column(name = "name_template_week")
    String nameTemplateWeek;

    @Column(name = "name_template_day")
    String nameTemplateDay;

    @Column(name = "description_template", length = 1000)
    String descriptionTemplate;

    @Column(name = "allow_workdays")
    boolean allowWorkdays = true;

    @Column(name = "allow_saturdays")
    boolean allowSaturdays;

    @Column(name = "allow_holidays")
    boolean allowHolidays;

    @Enumerated(EnumType.STRING)
    @Column(name = "process_create_type", nullable = false)
    ProcessCreateType processCreateType = ProcessCreateType.DISABLED;

    // Removing a calendar also removes its share rows, but saving does not cascade, so shares are
    // persisted on their own.
    @OneToMany(mappedBy = "calendar",
            fetch = FetchType.LAZY,
            cascade = CascadeType.REMOVE)
    Set<ProcessCalendarShareEntity> shares;

    @Column(name="color")
    String color;

    @OneToMany(fetch = FetchType.LAZY,
            mappedBy = "translatedEntity",
            cascade = CascadeType.REMOVE)
    List<ProcessCalendarTranslation> translations;

    // Every operation cascades here, so adding a criteria entity to this set and saving the
    // calendar stores it too.
    @OneToMany(mappedBy = "calendar",
            fetch = FetchType.LAZY,
            cascade = CascadeType.ALL)
    Set<ProcessCalendarCriteriaEntity> criteria = new HashSet<>();

    // Association path names for criteria queries; the DAO passes JOIN_SHARES as both the path and
    // its alias.
    public static final String JOIN_SHARES = "shares";
    public static final String JOIN_CRITERIA = "criteria";
}
