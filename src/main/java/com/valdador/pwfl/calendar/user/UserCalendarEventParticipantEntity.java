/*
 * Maps one invitation of a user to a calendar event and stores the invitation status as the enum
 * name.
 */
package com.valdador.pwfl.calendar.user;

import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.calendar.event.EventInvitationStatus;
import com.valdador.pwfl.calendar.event.UserCalendarEventEntity;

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

@Entity
@Table(
		name = "pm_user_cal_event_participant"
)
@Getter
@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor
@SequenceGenerator(name = "pm_usrcaleventprtcpnt_id_seq", sequenceName = "pm_usrcaleventprtcpnt_id_seq")
public class UserCalendarEventParticipantEntity {
	/**
	 * Property name of the event association, for use as a criteria join path.
	 */
	public static final String JOIN_EVENT = "event";

	@Id
	@GeneratedValue(strategy = GenerationType.AUTO, generator = "pm_usrcaleventprtcpnt_id_seq")
	private Long id;

	/**
	 * Many-to-one associations load eagerly by default, so every participant arrives with both its
	 * event and its user.
	 */
	@ManyToOne
	@JoinColumn(name = "event_id", nullable = false)
	private UserCalendarEventEntity event;

	@ManyToOne(fetch = FetchType.EAGER)
	@JoinColumn(name = "user_id", nullable = false)
	private User user;

	/**
	 * Stored as the constant's name, so renaming an enum constant no longer matches existing rows;
	 * objects made by the no-argument constructor start as UNKNOWN.
	 */
	@Enumerated(EnumType.STRING)
	@Column(nullable = false)
	private EventInvitationStatus status = EventInvitationStatus.UNKNOWN;

}
