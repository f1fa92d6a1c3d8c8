/*
 * Persists one share of a process calendar: a row in pm_process_calendar_share that links a
 * calendar to a user or to a user group. Its id comes from the pm_proc_cal_share_id_seq sequence.
 * The share service builds it and reads it back to make the outward share view.
 */
package com.valdador.pwfl.calendar.process;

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

@Builder
@Getter
@Setter
@AllArgsConstructor
@NoArgsConstructor
@Entity
@Table(name = "pm_process_calendar_share")
@SequenceGenerator(name = "pm_proc_cal_share_id_seq", sequenceName = "pm_proc_cal_share_id_seq")
public class ProcessCalendarShareEntity {

    @Id
    @GeneratedValue(strategy = GenerationType.AUTO, generator = "pm_proc_cal_share_id_seq")
    private Long id;

    /**
     * Required. All three associations load eagerly, so the calendar, user and group come back
     * with the share.
     */
    @ManyToOne(fetch = FetchType.EAGER)
    @JoinColumn(name = "calendar_id", nullable = false)
    private ProcessCalendarEntity calendar;

    /**
     * Nullable like group. The service keeps exactly one of the two set.
     */
    @ManyToOne(fetch = FetchType.EAGER)
    @JoinColumn(name = "user_id")
    private User user;

    @ManyToOne(fetch = FetchType.EAGER)
    @JoinColumn(name = "group_id")
    private UserGroup group;
}
