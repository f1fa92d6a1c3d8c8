/*
 * JPA entity for a row of pm_calendar_resource, with ids drawn from a database sequence. It links
 * the resource to its group, its translations, the user calendar events that use it and its
 * process reservations. Only the group link is owned here; the other associations are mapped by
 * fields on the related entities.
 */
package com.valdador.pwfl.calendar.resource;

import com.valdador.pwfl.calendar.event.UserCalendarEventEntity;
import com.valdador.pwfl.calendar.processReservation.ProcessResourceReservationEntity;
import com.valdador.pwfl.calendar.resource.group.CalendarResourceGroupEntity;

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
import jakarta.persistence.ManyToMany;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.OneToMany;
import jakarta.persistence.SequenceGenerator;
import jakarta.persistence.Table;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Entity
@Table(name = "pm_calendar_resource")
@SequenceGenerator(name = "pm_calendar_resource_id_seq", sequenceName = "pm_calendar_resource_id_seq")
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class CalendarResourceEntity {

    /**
     * Builds an instance carrying only the id; every other field stays null, or false for
     * inactive.
     */
    public CalendarResourceEntity(long id) {
        this.id = id;
    }

    @Id
    @GeneratedValue(strategy = GenerationType.AUTO, generator = "pm_calendar_resource_id_seq")
    private Long id;

    @Column(nullable = false)
    private String name;

    @Column
    private String description;

    @ManyToOne
    @JoinColumn(name = "resource_group_id")
    private CalendarResourceGroupEntity resourceGroup;

    /**
     * Deleting a resource also removes its translations; their foreign key is held by
     * CalendarResourceTranslation.translatedEntity.
     */
    @OneToMany(fetch = FetchType.LAZY, mappedBy = "translatedEntity", cascade = CascadeType.REMOVE)
    private List<CalendarResourceTranslation> translations;

    /**
     * Stored as the enum constant's name, so renaming a constant breaks existing rows.
     */
    @Enumerated(EnumType.STRING)
    @Column(name = "allow_overlapping_events", nullable = false)
    private CalendarResourceOverlappingEventsOptions allowOverlappingEvents;

    @Column
    private boolean inactive;

    /**
     * Inverse side: editing only this list persists nothing; change
     * UserCalendarEventEntity.resources instead.
     */
    @ManyToMany(mappedBy = "resources")
    private List<UserCalendarEventEntity> userCalendarEvents;

    /**
     * No cascade, so removing a resource leaves its reservations untouched.
     */
    @OneToMany(mappedBy = "calendarResource")
    private List<ProcessResourceReservationEntity> processReservations;

}
