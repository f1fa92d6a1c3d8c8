/*
 * JPA entity for a calendar held by URL with a recorded last sync time. Each calendar is owned by
 * one user and can be shared with users or groups through share rows. Events, translations and
 * shares live in separate tables linked back to this row and load lazily, while the owner loads
 * eagerly.
 */
package com.valdador.pwfl.calendar;

import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.calendar.event.ExternalCalendarEventEntity;
import com.valdador.pwfl.calendar.share.ExternalCalendarShareEntity;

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

@Getter
@Setter
@AllArgsConstructor
@NoArgsConstructor
@Builder
@Entity
@Table(name = "pm_external_calendars", uniqueConstraints = @UniqueConstraint(columnNames = "share_link_id"))
@SequenceGenerator(name = "pm_external_calendars_id_seq", sequenceName = "pm_external_calendars_id_seq")
public class ExternalCalendarEntity {

    /**
     * The DAO uses this both as the association path and as its join alias, so renaming the shares
     * field means changing this constant too.
     */
    public static final String JOIN_SHARES = "shares";

    @Id
    @GeneratedValue(strategy = GenerationType.AUTO, generator = "pm_external_calendars_id_seq")
    private Long id;

    private String name;

    @ManyToOne(fetch = FetchType.EAGER)
    @JoinColumn(name = "owner_id", nullable = false)
    private User owner;

    /**
     * The table constraint makes this unique across rows, so two calendars cannot store the same
     * share link identifier.
     */
    @Column(name = "share_link_id")
    private String shareLinkId;

    private String url;

    /**
     * Stored without a time zone or offset.
     */
    @Column(name = "last_sync_time")
    private LocalDateTime lastSyncTime;

    /**
     * CascadeType.REMOVE on this list and the two below means removing the calendar through JPA
     * also removes its events, translations and shares; no other operation cascades.
     */
    @OneToMany(mappedBy = "calendar", fetch = FetchType.LAZY, cascade = CascadeType.REMOVE)
    private List<ExternalCalendarEventEntity> events;

    @Column(name = "color")
    private String color;

    @OneToMany(fetch = FetchType.LAZY, mappedBy = "translatedEntity", cascade = CascadeType.REMOVE)
    private List<ExternalCalendarTranslation> translations;

    @OneToMany(mappedBy = "calendar", fetch = FetchType.LAZY, cascade = CascadeType.REMOVE)
    private List<ExternalCalendarShareEntity> shares;

}
