/*
 * Persists one share of an external calendar. Each row ties a required calendar to either a user
 * or a group, and the service enforces that exactly one of the two is set. All three links are
 * fetched eagerly, so a loaded share can be checked for ownership and mapped to names without
 * further loading.
 */
package com.valdador.pwfl.calendar.external;

import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserGroup;

import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.SequenceGenerator;
import jakarta.persistence.Table;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * The persistent class for the pm_external_calendar_share database table.
 *
 */
@Getter
@Setter
@Builder
@AllArgsConstructor
@NoArgsConstructor
@Entity
@Table(name = "pm_external_calendar_share")
@SequenceGenerator(name = "pm_ext_cal_share_id_seq", sequenceName = "pm_ext_cal_share_id_seq")
public class ExternalCalendarShareEntity {

    @Id
    @GeneratedValue(strategy = GenerationType.AUTO, generator = "pm_ext_cal_share_id_seq")
    private Long id;

    /**
     * Required at the database level; only the owner of this calendar may add or delete its
     * shares.
     */
    @ManyToOne(fetch = FetchType.EAGER)
    @JoinColumn(name = "calendar_id", nullable = false)
    private ExternalCalendarEntity calendar;

    @ManyToOne(fetch = FetchType.EAGER)
    @JoinColumn(name = "user_id")
    private User user;

    @ManyToOne(fetch = FetchType.EAGER)
    @JoinColumn(name = "group_id")
    private UserGroup group;
}
