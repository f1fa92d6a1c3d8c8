/*
 * Maps a calendar set to the pm_calendar_set table. A set has a name and one owning user, holds a
 * list of (id, type) calendar references in a side table, and may carry a share link id. The
 * mapper creates instances through the builder. The one-argument constructor gives an instance
 * that carries only the key.
 */
package com.valdador.pwfl.calendar.calendarSet;

import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.calendar.calendarSet.share.CalendarSetShareEntity;

import jakarta.persistence.CascadeType;
import jakarta.persistence.CollectionTable;
import jakarta.persistence.Column;
import jakarta.persistence.ElementCollection;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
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

/**
 * JPA Entity representing a calendar set in the database.
 */
@Entity
@Getter
@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Table(name = "pm_calendar_set")
@SequenceGenerator(name = "pm_calendar_set_id_seq", sequenceName = "pm_calendar_set_id_seq")
public class CalendarSetEntity {

    /**
     * Key values come from the pm_calendar_set_id_seq sequence declared on the class. The key
     * stays null until the entity is first persisted.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.AUTO, generator = "pm_calendar_set_id_seq")
    private Long id;

    private String name;

    /**
     * Loaded together with the set because the mapper reads the owner's user name on every
     * conversion.
     */
    @ManyToOne(fetch = FetchType.EAGER)
    @JoinColumn(name = "owner_id", nullable = false)
    private User owner;

    /**
     * Null while the set is not shared; the mapper turns null into an empty Optional and back.
     */
    @Column(name = "share_link_id")
    private String shareLinkId;

    /**
     * Each element becomes one row in pm_calendar_set_calendars, linked to the set by
     * calendar_set_id.
     */
    @ElementCollection
    @CollectionTable(name = "pm_calendar_set_calendars", joinColumns = @JoinColumn(name = "calendar_set_id"))
    private List<CalendarEntityId> calendars;

    /**
     * Share rows are read only on access, and deleting the set deletes them as well through the
     * cascade.
     */
    @OneToMany(mappedBy = "calendarSet", fetch = FetchType.LAZY, cascade = CascadeType.REMOVE)
    private List<CalendarSetShareEntity> shares;

    /**
     * Sets only the key; every other field stays null.
     */
    public CalendarSetEntity(Long id) {
        this.id = id;
    }
}
