/*
 * Builds Hibernate criteria queries for external calendars and runs them through the inherited
 * HibernateEditableDao helpers.
 */
package com.valdador.pwfl.calendar.external;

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
class ExternalCalendarEntityDaoImpl extends HibernateEditableDao<ExternalCalendarEntity, Long>
        implements ExternalCalendarEntityDao {

    @Override
    public List<ExternalCalendarEntity> findByUser(User user) {
        DetachedCriteria detachedCriteria = DetachedCriteria.forClass(ExternalCalendarEntity.class);
        // A left join keeps calendars that have no shares, so a user's own unshared calendars
        // still match on owner.
        detachedCriteria.createAlias(ExternalCalendarEntity.JOIN_SHARES, "shares", JoinType.LEFT_OUTER_JOIN);
        // A calendar matches if the user owns it, if it is shared with the user directly, or if it
        // is shared with any group the user belongs to.
        detachedCriteria.add(
                Restrictions.or(
                        Restrictions.eq("owner", user),
                        Restrictions.eq("shares.user", user),
                        Restrictions.in("shares.group", user.getGroups())
                )
        );
        // The join returns one row per share, so a calendar shared three times would appear three
        // times without this step.
        detachedCriteria.setResultTransformer(CriteriaSpecification.DISTINCT_ROOT_ENTITY);

        return this.findByCriteria(detachedCriteria);
    }

    @Override
    public Optional<ExternalCalendarEntity> findOneByShareLinkId(String shareLinkId) {
        DetachedCriteria detachedCriteria = DetachedCriteria.forClass(ExternalCalendarEntity.class);
        detachedCriteria.add(Restrictions.eq("shareLinkId", shareLinkId));

        // When no calendar has this link id, findOne gives null, and the caller receives an empty
        // Optional.
        return Optional.ofNullable(this.findOne(detachedCriteria));
    }
}
