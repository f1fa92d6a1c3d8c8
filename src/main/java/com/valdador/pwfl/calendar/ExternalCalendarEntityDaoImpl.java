/*
 * Implements that lookup with a Hibernate criteria query that left-joins calendar shares and
 * accepts a calendar if the user owns it, is a share's user, or belongs to a share's group.
 */
package com.valdador.pwfl.calendar;

import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.support.HibernateEditableDao;

import java.util.List;

import org.hibernate.criterion.CriteriaSpecification;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Restrictions;
import org.hibernate.sql.JoinType;
import org.springframework.stereotype.Repository;

@Repository
public class ExternalCalendarEntityDaoImpl extends HibernateEditableDao<ExternalCalendarEntity, Long> implements ExternalCalendarEntityDao {

    @Override
    public List<ExternalCalendarEntity> findByUser(User user) {
        final DetachedCriteria detachedCriteria = DetachedCriteria.forClass(ExternalCalendarEntity.class);
        // A left outer join keeps calendars that have no shares, so owned but unshared calendars
        // still match the owner condition.
        detachedCriteria.createAlias(ExternalCalendarEntity.JOIN_SHARES, ExternalCalendarEntity.JOIN_SHARES, JoinType.LEFT_OUTER_JOIN);
        detachedCriteria.add(
                Restrictions.or(
                        Restrictions.eq("owner", user),
                        Restrictions.eq(ExternalCalendarEntity.JOIN_SHARES + ".user", user),
                        Restrictions.in(ExternalCalendarEntity.JOIN_SHARES + ".group", user.getGroups())
                )
        );
        // The join yields one row per share, so a calendar with three matching shares returns
        // three rows; the distinct root entity transformer collapses them to one.
        detachedCriteria.setResultTransformer(CriteriaSpecification.DISTINCT_ROOT_ENTITY);
        return findByCriteria(detachedCriteria);
    }
}
