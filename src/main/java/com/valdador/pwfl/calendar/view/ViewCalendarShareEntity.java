/*
 * Persists one grant of access to a view calendar, pointing at the calendar and at either a user
 * or a user group, with ids drawn from a database sequence.
 */
package com.valdador.pwfl.calendar.view;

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

@Entity
@Table(name = "pm_view_calendar_share")
@SequenceGenerator(name = "pm_view_calendar_share_id_seq", sequenceName = "pm_view_calendar_share_id_seq")
@Builder
@Getter
@Setter
@AllArgsConstructor
@NoArgsConstructor
public class ViewCalendarShareEntity {

    @Id
    @GeneratedValue(strategy = GenerationType.AUTO, generator = "pm_view_calendar_share_id_seq")
    private Long id;

    /**
     * The calendar is required at the column level. Eager fetching lets the owner check on delete
     * and the share-to-model conversion read the calendar without a further load.
     */
    @ManyToOne(fetch = FetchType.EAGER)
    @JoinColumn(name = "calendar_id", nullable = false)
    private ViewCalendarEntity calendar;

    /**
     * Both the user and the group columns accept null; it is the service's validation on add, not
     * the schema, that requires exactly one of them.
     */
    @ManyToOne(fetch = FetchType.EAGER)
    @JoinColumn(name = "user_id")
    private User user;

    @ManyToOne(fetch = FetchType.EAGER)
    @JoinColumn(name = "group_id")
    private UserGroup group;
}
