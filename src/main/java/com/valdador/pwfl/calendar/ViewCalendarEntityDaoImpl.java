/*
 * Implements view calendar lookups with Hibernate detached criteria, following the same pattern as
 * UserCalendarEntityDaoImpl. It finds calendars a user owns or sees through a direct or group
 * share, counts calendars with a given name and owner, and fetches one calendar by share link id.
 * existsByViewId checks whether any view calendar refers to a given view.
 */
package com.valdador.pwfl.calendar;

import static org.hibernate.criterion.Restrictions.eq;
import static org.hibernate.criterion.Restrictions.or;

import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.support.HibernateEditableDao;

import java.util.List;
import java.util.Optional;

import org.hibernate.criterion.CriteriaSpecification;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Restrictions;
import org.hibernate.sql.JoinType;
import org.springframework.stereotype.Repository;

@Repository
public class ViewCalendarEntityDaoImpl extends HibernateEditableDao<ViewCalendarEntity, Long> implements ViewCalendarEntityDao {
    @Override
    public List<ViewCalendarEntity> findByUser(User user) {
        DetachedCriteria detachedCriteria = DetachedCriteria.forClass(ViewCalendarEntity.class);
        // left join so that calendars without shares still match by owner
        detachedCriteria.createAlias("shares", "shares", JoinType.LEFT_OUTER_JOIN);
        // A calendar matches if any one of the three conditions holds for at least one of its
        // joined share rows.
        detachedCriteria.add(or(
                eq("owner", user),
                eq("shares.user", user),
                Restrictions.in("shares.group", user.getGroups())
        ));
        // The outer join yields one row per share. This transformer removes the repeated calendars
        // in memory.
        detachedCriteria.setResultTransformer(CriteriaSpecification.DISTINCT_ROOT_ENTITY);
        return findByCriteria(detachedCriteria);
    }

    @Override
    public boolean existsCalendarWithSameNameAndOwner(String name, User owner) {
        DetachedCriteria detachedCriteria = DetachedCriteria.forClass(ViewCalendarEntity.class);
        detachedCriteria.add(eq("name", name));
        detachedCriteria.add(eq("owner", owner));
        // A count above zero means the name is already used by this owner.
        return countByCriteria(detachedCriteria) > 0;
    }

    @Override
    public Optional<ViewCalendarEntity> findOneByShareLinkId(String shareLinkId) {
        DetachedCriteria detachedCriteria = DetachedCriteria.forClass(ViewCalendarEntity.class);
        detachedCriteria.add(eq("shareLinkId", shareLinkId));
        // findOne returning null becomes an empty Optional.
        return Optional.ofNullable(findOne(detachedCriteria));
    }

    @Override
    public boolean existsByViewId(long viewId) {
        // Filters on the id of the view association. One matching calendar is enough to return
        // true.
        DetachedCriteria detachedCriteria = DetachedCriteria.forClass(ViewCalendarEntity.class).add(Restrictions.eq("view.id", viewId));
        return countByCriteria(detachedCriteria) > 0;
    }
}
