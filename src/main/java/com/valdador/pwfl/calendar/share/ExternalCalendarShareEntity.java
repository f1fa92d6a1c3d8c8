/*
 * JPA entity for table pm_external_calendar_share, linking a required external calendar to an
 * optional user and an optional user group. All three associations load eagerly, and ids come from
 * a named sequence.
 */
package com.valdador.pwfl.calendar.share;

import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserGroup;
import com.valdador.pwfl.calendar.ExternalCalendarEntity;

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

@Getter
@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Entity
@Table(name = "pm_external_calendar_share")
@SequenceGenerator(name = "pm_ext_cal_share_id_seq", sequenceName = "pm_ext_cal_share_id_seq")
public class ExternalCalendarShareEntity {

    @Id
    @GeneratedValue(strategy = GenerationType.AUTO, generator = "pm_ext_cal_share_id_seq")
    private Long id;

    @ManyToOne(fetch = FetchType.EAGER)
    @JoinColumn(name = "calendar_id", nullable = false)
    private ExternalCalendarEntity calendar;

    /**
     * Both user_id and group_id are nullable, so as far as the mapping goes a row may name a user,
     * a group, both or neither.
     */
    @ManyToOne(fetch = FetchType.EAGER)
    @JoinColumn(name = "user_id")
    private User user;

    @ManyToOne(fetch = FetchType.EAGER)
    @JoinColumn(name = "group_id")
    private UserGroup group;

}
