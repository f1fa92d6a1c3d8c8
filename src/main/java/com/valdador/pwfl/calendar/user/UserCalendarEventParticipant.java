/*
 * Holds an event participant outside persistence: a user and an invitation status, identified by
 * id.
 */
package com.valdador.pwfl.calendar.user;

import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.calendar.event.EventInvitationStatus;

import java.util.Objects;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@Builder
@AllArgsConstructor
public class UserCalendarEventParticipant {
	private Long id;
	private User user;
	private EventInvitationStatus status;

	public UserCalendarEventParticipant(Long id) {
		this.id = id;
	}

	/**
	 * Equality and hash use id, user and status together, so the same id with a different status
	 * is unequal, and a setter call changes the hash.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;
		UserCalendarEventParticipant that = (UserCalendarEventParticipant) o;
		return Objects.equals(id, that.id) && Objects.equals(user, that.user) && status == that.status;
	}

	@Override
	public int hashCode() {
		return Objects.hash(id, user, status);
	}
}
