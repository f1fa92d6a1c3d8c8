/*
 * Persists one share of a user calendar in table pm_user_calendar_share, with the id drawn from
 * the pm_user_calendar_share_id_seq sequence. A share links a calendar to a user or a group, with
 * a permission level that is stored as the enum name. The calendar and the permission level are
 * required columns.
 */
package com.valdador.pwfl.calendar.user;

import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserGroup;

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
import jakarta.persistence.SequenceGenerator;
import jakarta.persistence.Table;

import java.beans.ConstructorProperties;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Entity
@Table(name = "pm_user_calendar_share")
@SequenceGenerator(name = "pm_user_calendar_share_id_seq", sequenceName = "pm_user_calendar_share_id_seq")
@Builder
@AllArgsConstructor(onConstructor = @__(@ConstructorProperties({"id", "calendar", "user", "group",
    "permissionLevel"})))
@NoArgsConstructor
@Getter
@Setter
public class UserCalendarShareEntity {
    @Id
    @GeneratedValue(strategy = GenerationType.AUTO, generator = "pm_user_calendar_share_id_seq")
    private Long id;

    // All three associations load eagerly, so a share arrives with its calendar, user and group
    // already filled in.
    @ManyToOne(fetch = FetchType.EAGER)
    @JoinColumn(name = "calendar_id", nullable = false)
    private UserCalendarEntity calendar;

    // Both user_id and group_id are nullable, which lets a share target a user, a group or both.
    @ManyToOne(fetch = FetchType.EAGER)
    @JoinColumn(name = "user_id")
    private User user;

    @ManyToOne(fetch = FetchType.EAGER)
    @JoinColumn(name = "group_id")
    private UserGroup group;

    @Enumerated(EnumType.STRING)
    @Column(name = "permission_level", nullable = false)
    private UserCalendarSharePermissionLevel permissionLevel;
}
