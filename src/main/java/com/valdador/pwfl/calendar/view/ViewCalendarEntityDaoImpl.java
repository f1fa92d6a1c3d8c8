/*
 * Builds each query as a Hibernate DetachedCriteria on ViewCalendarEntity and runs it through the
 * inherited find and count helpers. The exists methods turn a count into a boolean, and the
 * share-link lookup wraps a single result in an Optional.
 */
package com.valdador.pwfl.calendar.view;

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
class ViewCalendarEntityDaoImpl extends HibernateEditableDao<ViewCalendarEntity, Long> implements ViewCalendarEntityDao {

    @Override
    public List<ViewCalendarEntity> findByUser(User user) {
        DetachedCriteria detachedCriteria = DetachedCriteria.forClass(ViewCalendarEntity.class);
        // A left outer join keeps calendars that have no shares, so owners still see them; an
        // inner join would drop them.
        detachedCriteria.createAlias(ViewCalendarEntity.JOIN_SHARES, ViewCalendarEntity.JOIN_SHARES, JoinType.LEFT_OUTER_JOIN);
        // A calendar matches if the user owns it, it is shared with the user directly, or it is
        // shared with any group the user belongs to.
        detachedCriteria.add(
            Restrictions.or(
                Restrictions.eq("owner", user),
                Restrictions.eq("shares.user", user),
                Restrictions.in("shares.group", user.getGroups())
            )
        );
        // The join returns one row per share, so an owned calendar with three shares comes back as
        // three rows; this collapses them to one entity.
        detachedCriteria.setResultTransformer(CriteriaSpecification.DISTINCT_ROOT_ENTITY);
        return findByCriteria(detachedCriteria);
    }

    @Override
    public boolean existsCalendarWithSameNameAndOwner(String name, User owner) {
        DetachedCriteria detachedCriteria = DetachedCriteria.forClass(ViewCalendarEntity.class);
        detachedCriteria.add(Restrictions.eq("name", name));
        detachedCriteria.add(Restrictions.eq("owner", owner));
        // Both name and owner must match, and any count above zero means the pair is already
        // taken.
        return countByCriteria(detachedCriteria) > 0;
    }

    @Override
    public Optional<ViewCalendarEntity> findOneByShareLinkId(String shareLinkId) {
        DetachedCriteria detachedCriteria = DetachedCriteria.forClass(ViewCalendarEntity.class);
        detachedCriteria.add(Restrictions.eq("shareLinkId", shareLinkId));
        // A null result from findOne becomes an empty Optional.
        return Optional.ofNullable(findOne(detachedCriteria));
    }

    @Override
    public boolean existsByViewId(long viewId) {
        // Filters on the id of the associated search view and reports whether any calendar refers
        // to it.
        DetachedCriteria detachedCriteria = DetachedCriteria.forClass(ViewCalendarEntity.class)
            .add(Restrictions.eq("view.id", viewId));

        return countByCriteria(detachedCriteria) > 0;
    }
}
