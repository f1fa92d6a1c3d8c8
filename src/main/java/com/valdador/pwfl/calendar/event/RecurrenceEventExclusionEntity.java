/*
 * Maps one exclusion row through JPA, with Lombok supplying accessors, a builder and both
 * constructors; the no-argument constructor is the one JPA uses when loading rows.
 */
package com.valdador.pwfl.calendar.event;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.SequenceGenerator;
import jakarta.persistence.Table;

import java.time.LocalDateTime;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * JPA entity for one occurrence excluded from a recurring user calendar event, matched to an
 * occurrence by its UTC start, end and all-day flag.
 */
@Entity
@Table(name = "pm_recurrence_event_exclusion")
@SequenceGenerator(name = "pm_recurrence_event_excl_id_seq", sequenceName = "pm_recurrence_event_excl_id_seq")
@Builder
@Getter
@Setter
@AllArgsConstructor
@NoArgsConstructor
public class RecurrenceEventExclusionEntity {

    /**
     * Ids come from the database sequence declared on the class through the named generator.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.AUTO, generator = "pm_recurrence_event_excl_id_seq")
    private Long id;

    @Column(name = "all_day", nullable = false)
    private boolean allDay;

    /**
     * Both bounds are stored as plain date-times without an offset, so callers must already have
     * converted them to UTC.
     */
    @Column(name = "start_datetime_utc", nullable = false)
    private LocalDateTime startDateTimeUTC;

    @Column(name = "end_datetime_utc", nullable = false)
    private LocalDateTime endDateTimeUTC;

    /**
     * Loaded eagerly, so reading an exclusion also loads its event; the non-null join column means
     * every exclusion must belong to an event.
     */
    @ManyToOne(fetch = FetchType.EAGER)
    @JoinColumn(name = "event_id", nullable = false)
    private UserCalendarEventEntity event;
}
