/*
 * Hibernate implementation of both lookups: each builds a DetachedCriteria with one equality
 * restriction on a mapped property and wraps the single result of the inherited findOne in an
 * Optional.
 */
package com.valdador.pwfl.calendar.share;

import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.support.HibernateEditableDao;

import java.util.Optional;

import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Restrictions;
import org.springframework.stereotype.Repository;

@Repository
public class DefaultCalendarShareLinkEntityDaoImpl extends HibernateEditableDao<DefaultCalendarShareLinkEntity, Long> implements DefaultCalendarShareLinkEntityDao {

    @Override
    public Optional<DefaultCalendarShareLinkEntity> findOneByUser(User user) {
        DetachedCriteria detachedCriteria = DetachedCriteria.forClass(DefaultCalendarShareLinkEntity.class);
        // Compares the association by entity, so the given user should be a persisted instance.
        detachedCriteria.add(Restrictions.eq("user", user));
        // A null result from findOne becomes Optional.empty.
        return Optional.ofNullable(findOne(detachedCriteria));
    }

    @Override
    public Optional<DefaultCalendarShareLinkEntity> findOneByShareLinkId(String shareLinkId) {
        DetachedCriteria detachedCriteria = DetachedCriteria.forClass(DefaultCalendarShareLinkEntity.class);
        detachedCriteria.add(Restrictions.eq("shareLinkId", shareLinkId));
        return Optional.ofNullable(findOne(detachedCriteria));
    }

}
