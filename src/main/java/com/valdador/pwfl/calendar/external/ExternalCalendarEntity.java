/*
 * Persistent record of a calendar imported from a remote URL, owned by one user and optionally
 * shared with other users or groups. The DAO filters on its owner and share associations, and the
 * mapper converts it to and from the ExternalCalendar model. Removing a calendar through JPA also
 * removes its events, translations and share rows.
 */
package com.valdador.pwfl.calendar.external;

import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.calendar.event.ExternalCalendarEventEntity;

import jakarta.persistence.CascadeType;
import jakarta.persistence.Column;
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
import jakarta.persistence.UniqueConstraint;

import java.time.LocalDateTime;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Each share_link_id value may belong to at most one calendar, so findOneByShareLinkId returns at
 * most one row.
 */
@Entity
@Table(name = "pm_external_calendars", uniqueConstraints = {
        @UniqueConstraint(columnNames = {"share_link_id"})})
@SequenceGenerator(name = "pm_external_calendars_id_seq", sequenceName = "pm_external_calendars_id_seq")
@Builder
@Getter
@Setter
@AllArgsConstructor
@NoArgsConstructor
public class ExternalCalendarEntity {

    @Id
    @GeneratedValue(strategy = GenerationType.AUTO, generator = "pm_external_calendars_id_seq")
    private Long id;

    private String name;

    // The owner is fetched with the calendar and must be set before saving, because owner_id is
    // not nullable.
    @ManyToOne(fetch = FetchType.EAGER)
    @JoinColumn(name = "owner_id", nullable = false)
    private User owner;

    @Column(name = "share_link_id")
    private String shareLinkId;

    private String url;

    // The field name and the column name differ, so queries on this property must use
    // lastSyncTimeUtc rather than the column name.
    @Column(name = "last_sync_time")
    private LocalDateTime lastSyncTimeUtc;

    // Events load only when first accessed inside an open session, and JPA deletes them when the
    // calendar is removed.
    @OneToMany(mappedBy = "calendar", fetch = FetchType.LAZY, cascade = CascadeType.REMOVE)
    private List<ExternalCalendarEventEntity> events;

    @Column(name = "color")
    private String color;

    @Column(name = "sync_interval_minutes")
    private Integer syncIntervalMinutes;

    @OneToMany(fetch = FetchType.LAZY, mappedBy = "translatedEntity", cascade = CascadeType.REMOVE)
    private List<ExternalCalendarTranslation> translations;

    @OneToMany(mappedBy = "calendar", fetch = FetchType.LAZY, cascade = CascadeType.REMOVE)
    private List<ExternalCalendarShareEntity> shares;

    // This must equal the name of the shares field, because the DAO uses it as the association
    // path for its join alias.
    public static final String JOIN_SHARES = "shares";

}
