/*
 * JPA entity for rows of pm_view_calendar_share that grant a view calendar to a user or a user
 * group, with ids drawn from the pm_view_calendar_share_id_seq sequence. Unlike the user-calendar
 * share built in UserCalendarShareServiceImpl, it carries no permission level.
 */
package com.valdador.pwfl.calendar.share;

import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserGroup;
import com.valdador.pwfl.calendar.ViewCalendarEntity;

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
@Table(name = "pm_view_calendar_share")
@SequenceGenerator(name = "pm_view_calendar_share_id_seq", sequenceName = "pm_view_calendar_share_id_seq")
@Getter
@Setter
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class ViewCalendarShareEntity {

    @Id
    @GeneratedValue(strategy = GenerationType.AUTO, generator = "pm_view_calendar_share_id_seq")
    private Long id;

    /**
     * Eager fetching loads the calendar, user and group together with each share.
     */
    @ManyToOne(fetch = FetchType.EAGER)
    @JoinColumn(name = "calendar_id", nullable = false)
    private ViewCalendarEntity calendar;

    /**
     * Only calendar is non-nullable at column level. User and group may each be null, so this
     * mapping does not enforce holding exactly one of them.
     */
    @ManyToOne(fetch = FetchType.EAGER)
    @JoinColumn(name = "user_id")
    private User user;

    @ManyToOne(fetch = FetchType.EAGER)
    @JoinColumn(name = "group_id")
    private UserGroup group;

}
