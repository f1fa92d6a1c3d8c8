/*
 * Hibernate Criteria implementation of the participant lookups. Each method builds a
 * DetachedCriteria on the participant entity, adds filters only for the arguments supplied, and
 * runs it through the inherited findByCriteria.
 */
package com.valdador.pwfl.calendar.event;

import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.support.HibernateEditableDao;

import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.hibernate.FetchMode;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Restrictions;
import org.jetbrains.annotations.Nullable;
import org.springframework.stereotype.Repository;

@Repository
public class UserCalendarEventParticipantEntityDaoImpl extends HibernateEditableDao<UserCalendarEventParticipantEntity, Long> implements UserCalendarEventParticipantEntityDao {

    @Override
    public List<UserCalendarEventParticipantEntity> findInvitationsByStatusForUser(User user, @Nullable EventInvitationStatus status) {
        DetachedCriteria detachedCriteria = DetachedCriteria.forClass(UserCalendarEventParticipantEntity.class);
        detachedCriteria.add(Restrictions.eq("user", user));
        // A null status drops the status filter, so every participation of the user is returned.
        if (status != null) {
            detachedCriteria.add(Restrictions.eq("status", status));
        }
        // Loads each participant's event, and that event's calendar, through joins in the same
        // query instead of by separate loads.
        detachedCriteria.setFetchMode(UserCalendarEventParticipantEntity.JOIN_EVENT, FetchMode.JOIN);
        detachedCriteria.setFetchMode(UserCalendarEventParticipantEntity.JOIN_EVENT + "." + "calendar", FetchMode.JOIN);
        return findByCriteria(detachedCriteria);
    }

    @Override
    public List<UserCalendarEventParticipantEntity> findInvitationsByStatusesForEvent(Long eventId, @Nullable List<EventInvitationStatus> statuses) {
        DetachedCriteria detachedCriteria = DetachedCriteria.forClass(UserCalendarEventParticipantEntity.class);
        // Matches on the event's id property, so callers need only the id and not an entity
        // instance.
        detachedCriteria.add(Restrictions.eq("event.id", eventId));
        // Both null and an empty list skip the filter and return all participants of the event, so
        // an empty IN clause is never built.
        if (CollectionUtils.isNotEmpty(statuses)) {
            detachedCriteria.add(Restrictions.in("status", statuses));
        }
        return findByCriteria(detachedCriteria);
    }
}
