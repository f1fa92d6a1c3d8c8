/*
 * Implements the calendar queries as Hibernate detached criteria and hands each one to the
 * inherited find, count or findOne helper.
 */
package com.valdador.pwfl.calendar;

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
public class ProcessCalendarEntityDaoImpl extends HibernateEditableDao<ProcessCalendarEntity, Long> implements ProcessCalendarEntityDao {

    @Override
    public List<ProcessCalendarEntity> findByUser(User user) {
        DetachedCriteria detachedCriteria = DetachedCriteria.forClass(ProcessCalendarEntity.class);
        // A left outer join keeps calendars with no shares, so they can still match on ownership.
        detachedCriteria.createAlias(ProcessCalendarEntity.JOIN_SHARES, ProcessCalendarEntity.JOIN_SHARES, JoinType.LEFT_OUTER_JOIN);
        // A calendar matches if the user owns it, is named on one of its shares, or belongs to a
        // group named on a share.
        detachedCriteria.add(Restrictions.or(
                Restrictions.eq("owner", user),
                Restrictions.eq("shares.user", user),
                Restrictions.in("shares.group", user.getGroups())
        ));
        // The join yields one row per share, so a calendar with three shares would come back three
        // times without collapsing to distinct roots.
        detachedCriteria.setResultTransformer(CriteriaSpecification.DISTINCT_ROOT_ENTITY);
        return findByCriteria(detachedCriteria);
    }

    @Override
    public boolean existsCalendarWithSameNameAndOwner(String name, User user) {
        DetachedCriteria detachedCriteria = DetachedCriteria.forClass(ProcessCalendarEntity.class);
        detachedCriteria.add(Restrictions.eq("name", name));
        detachedCriteria.add(Restrictions.eq("owner", user));

        // Any count above zero means this owner already has a calendar with exactly this name.
        return countByCriteria(detachedCriteria) > 0;
    }

    @Override
    public Optional<ProcessCalendarEntity> findOneByShareLinkId(String shareLinkId) {
        DetachedCriteria detachedCriteria = DetachedCriteria.forClass(ProcessCalendarEntity.class);
        detachedCriteria.add(Restrictions.eq("shareLinkId", shareLinkId));

        // A null from findOne, when no calendar has the link id, becomes an empty Optional.
        return Optional.ofNullable(findOne(detachedCriteria));
    }
}
