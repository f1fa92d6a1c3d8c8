/*
 * JPA entity for one row of pm_user_calendar_events: a named event in a calendar, owned by a user,
 * with start and end times, an all-day flag, a recurrence pattern, a time zone and cancelled and
 * hidden flags. It links eagerly to its calendar and owner, lazily to participant rows whose
 * lifecycle follows the event, and through a join table to resources. Lombok generates accessors,
 * both constructors and a builder.
 */
package com.valdador.pwfl.calendar.event;

import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.calendar.resource.CalendarResourceEntity;
import com.valdador.pwfl.calendar.user.UserCalendarEntity;
import com.valdador.pwfl.calendar.user.UserCalendarEventParticipantEntity;

import jakarta.persistence.CascadeType;
import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.JoinTable;
import jakarta.persistence.ManyToMany;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.OneToMany;
import jakarta.persistence.SequenceGenerator;
import jakarta.persistence.Table;

import java.time.LocalDateTime;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Entity
@Table(name = "pm_user_calendar_events")
@SequenceGenerator(name = "pm_user_calendar_events_id_seq", sequenceName = "pm_user_calendar_events_id_seq")
@Builder
@Getter
@Setter
@AllArgsConstructor
@NoArgsConstructor
public class UserCalendarEventEntity {

    /**
     * Holds the same text as the name of the participants field below.
     */
    public static final String JOIN_PARTICIPANTS = "participants";

    @Id
    @GeneratedValue(strategy = GenerationType.AUTO, generator = "pm_user_calendar_events_id_seq")
    private Long id;

    private String name;

    @Column(length = 1000)
    private String description;

    /**
     * Eager fetching means that loading an event also loads its calendar.
     */
    @ManyToOne(fetch = FetchType.EAGER)
    @JoinColumn(name = "calendar_id")
    private UserCalendarEntity calendar;

    @Column(name = "all_day", nullable = false)
    private boolean allDay = false;

    /**
     * Both bounds are LocalDateTime values, which carry no offset; the zone is kept separately in
     * timeZone.
     */
    @Column(name = "start_datetime_utc", nullable = false)
    private LocalDateTime startDateTimeUTC;

    @Column(name = "end_datetime_utc", nullable = false)
    private LocalDateTime endDateTimeUTC;

    @Column(name = "duration_minutes")
    private Integer durationMinutes;

    @Column(name = "recurrence_pattern")
    private String recurrencePattern;

    @ManyToOne(fetch = FetchType.EAGER)
    @JoinColumn(name = "owner_id", nullable = false)
    private User owner;

    @OneToMany(mappedBy = "event", fetch = FetchType.LAZY, cascade = CascadeType.ALL)
    @Builder.Default
    private Set<UserCalendarEventParticipantEntity> participants = new HashSet<>();

    /**
     * This side owns the join table, so rows in pm_user_calendar_events_res follow this list. With
     * no cascade, the listed resources must already be persisted.
     */
    @ManyToMany
    @JoinTable(name = "pm_user_calendar_events_res",
               joinColumns = @JoinColumn(name = "user_calendar_event_id"),
               inverseJoinColumns = @JoinColumn(name = "resource_id"))
    private List<CalendarResourceEntity> resources;

    @Column
    private boolean cancelled;

    @Column
    private boolean hidden;

    @Column(name = "time_zone", nullable = false)
    private String timeZone;
}
