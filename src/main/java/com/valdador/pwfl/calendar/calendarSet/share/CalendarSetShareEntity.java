/*
 * Maps one stored share of a calendar set to the pm_calendar_set_share table, with ids drawn from
 * the pm_calendar_set_share_id_seq sequence. Each row must reference a calendar set, and it names
 * its recipient through a user or a group column. All three associations load eagerly together
 * with the share.
 */
package com.valdador.pwfl.calendar.calendarSet.share;

import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserGroup;
import com.valdador.pwfl.calendar.calendarSet.CalendarSetEntity;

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

@Entity
@Table(name = "pm_calendar_set_share")
@Builder
@Getter
@Setter
@AllArgsConstructor
@NoArgsConstructor
@SequenceGenerator(name = "pm_calendar_set_share_id_seq", sequenceName = "pm_calendar_set_share_id_seq")
public class CalendarSetShareEntity {

    @Id
    @GeneratedValue(strategy = GenerationType.AUTO, generator = "pm_calendar_set_share_id_seq")
    private Long id;

    @ManyToOne(fetch = FetchType.EAGER)
    @JoinColumn(name = "calendar_set_id", nullable = false)
    private CalendarSetEntity calendarSet;

    /**
     * Both user_id and group_id are nullable. The mapper sets user_id for a user target and
     * group_id for a group target, and when reading back it checks group first.
     */
    @ManyToOne(fetch = FetchType.EAGER)
    @JoinColumn(name = "user_id")
    private User user;

    @ManyToOne(fetch = FetchType.EAGER)
    @JoinColumn(name = "group_id")
    private UserGroup group;
}
