/*
 * Builds Hibernate DetachedCriteria for process calendars and hands each one to the inherited
 * findByCriteria, countByCriteria or findOne helper.
 */
package com.valdador.pwfl.calendar.process;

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
class ProcessCalendarEntityDaoImpl extends HibernateEditableDao<ProcessCalendarEntity, Long> implements ProcessCalendarEntityDao {
    @Override
    public List<ProcessCalendarEntity> findByUser(User user) {
        var detachedCriteria = DetachedCriteria.forClass(ProcessCalendarEntity.class);
        // A left outer join keeps calendars that have no shares, so they can still match on owner.
        detachedCriteria.createAlias(ProcessCalendarEntity.JOIN_SHARES, ProcessCalendarEntity.JOIN_SHARES, JoinType.LEFT_OUTER_JOIN);
        // A calendar matches when the user owns it, is named on one of its shares, or belongs to a
        // group named on one.
        detachedCriteria.add(Restrictions.or(
                Restrictions.eq("owner", user),
                Restrictions.eq(ProcessCalendarEntity.JOIN_SHARES + ".user", user),
                Restrictions.in(ProcessCalendarEntity.JOIN_SHARES + ".group", user.getGroups())
        ));
        // The join returns one row per share, so without this transformer a calendar with three
        // shares would appear three times.
        detachedCriteria.setResultTransformer(CriteriaSpecification.DISTINCT_ROOT_ENTITY);

        return findByCriteria(detachedCriteria);
    }

    @Override
    public boolean existsCalendarWithSameNameAndOwner(String name, User owner) {
        DetachedCriteria detachedCriteria = DetachedCriteria.forClass(ProcessCalendarEntity.class);
        // The match is exact, and the mapper stores trimmed names, so " Team " finds no stored
        // "Team" unless it is trimmed first.
        detachedCriteria.add(Restrictions.eq("name", name));
        detachedCriteria.add(Restrictions.eq("owner", owner));
        return this.countByCriteria(detachedCriteria) > 0;
    }

    @Override
    public Optional<ProcessCalendarEntity> findOneByShareLinkId(String shareLinkId) {
        DetachedCriteria detachedCriteria = DetachedCriteria.forClass(ProcessCalendarEntity.class);
        detachedCriteria.add(Restrictions.eq("shareLinkId", shareLinkId));
        // The unique share_link_id column allows one match at most; a null result becomes an empty
        // Optional.
        return Optional.ofNullable(findOne(detachedCriteria));
    }
}
