/*
 * Reads participant rows for calendar events through Hibernate criteria queries.
 * findInvitationsByStatusForUser lists one user's invitations and also loads each row's event and
 * that event's calendar in the same query. findInvitationsByStatusesForEvent lists the participant
 * rows of one event. In both methods, a null or empty status filter returns rows of every status.
 */
package com.valdador.pwfl.calendar.user;

import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.calendar.event.EventInvitationStatus;
import com.valdador.pwfl.support.HibernateEditableDao;

import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.hibernate.FetchMode;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Restrictions;
import org.jetbrains.annotations.Nullable;
import org.springframework.stereotype.Repository;

@Repository
class UserCalendarEventParticipantEntityDaoImpl extends HibernateEditableDao<UserCalendarEventParticipantEntity, Long>
    implements UserCalendarEventParticipantEntityDao {

    @Override
    public List<UserCalendarEventParticipantEntity> findInvitationsByStatusForUser(User user, @Nullable EventInvitationStatus status) {
        DetachedCriteria detachedCriteria = DetachedCriteria.forClass(UserCalendarEventParticipantEntity.class);
        detachedCriteria.add(Restrictions.eq("user", user));
        // A null status adds no restriction, so every invitation of the user is returned.
        if (status != null) {
            detachedCriteria.add(Restrictions.eq("status", status));
        }
        // Join-fetching the event and its calendar lets a caller map the whole invitation, event
        // and calendar included, from this one query's results.
        detachedCriteria.setFetchMode("event", FetchMode.JOIN);
        detachedCriteria.setFetchMode("event.calendar", FetchMode.JOIN);

        return findByCriteria(detachedCriteria);
    }

    @Override
    public List<UserCalendarEventParticipantEntity> findInvitationsByStatusesForEvent(Long eventId, @Nullable List<EventInvitationStatus> statuses) {
        DetachedCriteria detachedCriteria = DetachedCriteria.forClass(UserCalendarEventParticipantEntity.class);
        detachedCriteria.add(Restrictions.eq("event.id", eventId));
        // A null or empty list leaves the status unfiltered, so every participant of the event is
        // returned.
        if (CollectionUtils.isNotEmpty(statuses)) {
            detachedCriteria.add(Restrictions.in("status", statuses));
        }

        return findByCriteria(detachedCriteria);
    }
}
