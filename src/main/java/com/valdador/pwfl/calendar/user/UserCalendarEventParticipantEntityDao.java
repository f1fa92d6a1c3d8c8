/*
 * Declares the participant queries: the invitations of one user filtered by a single status, and
 * the participants of one event filtered by a list of statuses, where both filters may be null.
 */
package com.valdador.pwfl.calendar.user;

import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.calendar.event.EventInvitationStatus;
import com.valdador.pwfl.support.EditableDao;

import java.util.List;

import javax.annotation.Nullable;

interface UserCalendarEventParticipantEntityDao extends EditableDao<UserCalendarEventParticipantEntity, Long> {
	List<UserCalendarEventParticipantEntity> findInvitationsByStatusForUser(User user, @Nullable EventInvitationStatus status);

	List<UserCalendarEventParticipantEntity> findInvitationsByStatusesForEvent(Long eventId, @Nullable List<EventInvitationStatus> statuses);
}
