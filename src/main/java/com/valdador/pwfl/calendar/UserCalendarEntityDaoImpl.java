/*
 * Implements user calendar lookups with Hibernate detached criteria through the
 * HibernateEditableDao helpers. findByUser returns calendars the user owns or that are shared with
 * the user directly or through one of the user's groups. The other two methods count calendars by
 * name and owner and fetch one calendar by its share link id.
 */
package com.valdador.pwfl.calendar;

import com.valdador.pwfl.calendar.user.UserCalendarEntity;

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
public class UserCalendarEntityDaoImpl extends HibernateEditableDao<UserCalendarEntity, Long> implements UserCalendarEntityDao {
    @Override
    public List<UserCalendarEntity> findByUser(User user) {
        DetachedCriteria detachedCriteria = DetachedCriteria.forClass(UserCalendarEntity.class);
        // left join so that calendars without shares still match by owner
        detachedCriteria.createAlias("shares", "shares", JoinType.LEFT_OUTER_JOIN);
        // A calendar matches if any one of the three conditions holds for at least one of its
        // joined share rows.
        detachedCriteria.add(or(
                eq("owner", user),
                eq("shares.user", user),
                Restrictions.in("shares.group", user.getGroups())
        ));
        // The outer join yields one row per share, so a calendar with several matching shares
        // would repeat. This transformer collapses the duplicates in memory.
        detachedCriteria.setResultTransformer(CriteriaSpecification.DISTINCT_ROOT_ENTITY);
        return findByCriteria(detachedCriteria);
    }

    @Override
    public boolean existsCalendarWithSameNameAndOwner(String name, User owner) {
        DetachedCriteria detachedCriteria = DetachedCriteria.forClass(UserCalendarEntity.class);
        detachedCriteria.add(eq("name", name));
        detachedCriteria.add(eq("owner", owner));
        // Exact name match scoped to the owner. The same name under another owner does not count.
        return countByCriteria(detachedCriteria) > 0;
    }

    @Override
    public Optional<UserCalendarEntity> findOneByShareLinkId(String shareLinkId) {
        DetachedCriteria detachedCriteria = DetachedCriteria.forClass(UserCalendarEntity.class);
        detachedCriteria.add(eq("shareLinkId", shareLinkId));
        // findOne returning null becomes an empty Optional.
        return Optional.ofNullable(findOne(detachedCriteria));
    }
}
