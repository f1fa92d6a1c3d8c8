/*
 * JPA entity for one row of pm_user_cal_event_participant, linking a calendar event to a user with
 * an invitation status. Ids are drawn from the named database sequence.
 */
package com.valdador.pwfl.calendar.event;

import com.valdador.pwfl.administration.user.User;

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
@Table(name = "pm_user_cal_event_participant")
@SequenceGenerator(name = "pm_usrcaleventprtcpnt_id_seq", sequenceName = "pm_usrcaleventprtcpnt_id_seq")
public class UserCalendarEventParticipantEntity {

    /**
     * Property path of the event association. The participant DAO uses it to join-fetch the event
     * and, through a dotted path, the event's calendar.
     */
    public static final String JOIN_EVENT = "event";

    @Id
    @GeneratedValue(strategy = GenerationType.AUTO, generator = "pm_usrcaleventprtcpnt_id_seq")
    private Long id;

    /**
     * No fetch type is given, so the JPA default for many-to-one, eager, applies; event_id may not
     * be null, so each participant needs an event.
     */
    @ManyToOne
    @JoinColumn(name = "event_id", nullable = false)
    private UserCalendarEventEntity event;

    @ManyToOne(fetch = FetchType.EAGER)
    @JoinColumn(name = "user_id", nullable = false)
    private User user;

    /**
     * Stored as the enum constant's name, so renaming a constant would leave existing rows
     * unreadable. Objects made through the builder start at UNKNOWN unless a status is set.
     */
    @Enumerated(EnumType.STRING)
    @Column(nullable = false)
    @Builder.Default
    private EventInvitationStatus status = EventInvitationStatus.UNKNOWN;

}
