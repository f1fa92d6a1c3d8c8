/*
 * Adds two participant lookups to the generic editable DAO. One searches by user with an optional
 * single status, and the other by event id with optional statuses.
 */
package com.valdador.pwfl.calendar.event;

import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.support.EditableDao;

import java.util.List;

import javax.annotation.Nullable;

public interface UserCalendarEventParticipantEntityDao extends EditableDao<UserCalendarEventParticipantEntity, Long> {

    List<UserCalendarEventParticipantEntity> findInvitationsByStatusForUser(User user, @Nullable EventInvitationStatus status);

    List<UserCalendarEventParticipantEntity> findInvitationsByStatusesForEvent(Long eventId, @Nullable List<EventInvitationStatus> statuses);

}
