/*
 * Hibernate-backed implementation of the share repository, built on HibernateEditableDao. Queries
 * run as criteria over CalendarSetShareEntity filtered by calendar set id, and each row is
 * converted with the persistence mapper. The user and group finders turn a domain target name into
 * the entity used in the exists query. Every method runs in a transaction.
 */
package com.valdador.pwfl.calendar.calendarSet.share;

import com.valdador.pwfl.administration.user.UserFinder;
import com.valdador.pwfl.administration.user.UserGroupFinder;
import com.valdador.pwfl.calendar.calendarSet.domain.CalendarSetId;
import com.valdador.pwfl.calendar.calendarSet.domain.share.CalendarSetShare;
import com.valdador.pwfl.calendar.calendarSet.domain.share.CalendarSetShareId;
import com.valdador.pwfl.calendar.calendarSet.domain.share.Group;
import com.valdador.pwfl.calendar.calendarSet.domain.share.ShareTarget;
import com.valdador.pwfl.calendar.calendarSet.domain.share.User;
import com.valdador.pwfl.support.HibernateEditableDao;

import java.util.List;
import java.util.Optional;

import lombok.RequiredArgsConstructor;

import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Restrictions;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

@Repository
@RequiredArgsConstructor
class HibernateCalendarSetShareRepository extends HibernateEditableDao<CalendarSetShareEntity, Long> implements CalendarSetShareRepository {

    private final CalendarSetSharePersistenceMapper mapper;
    private final UserFinder userFinder;
    private final UserGroupFinder userGroupFinder;

    @Override
    @Transactional
    public List<CalendarSetShare> findByCalendarSetId(CalendarSetId calendarSetId) {
        // The calendarSet.id path compares against the identifier of the set referenced by the
        // share row.
        var criteria = DetachedCriteria.forClass(CalendarSetShareEntity.class)
                .add(Restrictions.eq("calendarSet.id", calendarSetId.id()));
        var calendarSetShares = findByCriteria(criteria);
        return calendarSetShares.stream()
                .map(mapper::toDomain)
                .toList();
    }

    @Override
    @Transactional
    public Optional<CalendarSetShare> findById(CalendarSetShareId calendarSetShareId) {
        // A null from get for an unknown id becomes an empty Optional.
        return Optional.ofNullable(get(calendarSetShareId.id()))
                .map(mapper::toDomain);
    }

    @Override
    @Transactional
    public CalendarSetShare save(CalendarSetShare calendarSetShare) {
        var calendarSetShareEntity = mapper.toEntity(calendarSetShare);
        // The same entity instance is mapped back, so the returned share carries whatever id the
        // save left on that entity.
        save(calendarSetShareEntity);
        return mapper.toDomain(calendarSetShareEntity);
    }

    @Override
    @Transactional
    public void delete(CalendarSetShareId calendarSetShareId) {
        CalendarSetShareEntity entity = get(calendarSetShareId.id());
        // An id with no matching row is ignored rather than reported.
        if (entity != null) {
            delete(entity);
        }
    }

    @Override
    @Transactional
    public boolean exists(CalendarSetId calendarSetId, ShareTarget shareTarget) {
        var criteria = DetachedCriteria.forClass(CalendarSetShareEntity.class)
                .add(Restrictions.eq("calendarSet.id", calendarSetId.id()));
        // The target name is resolved to its entity and compared on the association. A target of
        // any other type adds no condition, so any share of the set counts.
        if (shareTarget instanceof User user) {
            criteria.add(Restrictions.eq("user", userFinder.findByUserName(user.userId())));
        }
        if (shareTarget instanceof Group group) {
            criteria.add(Restrictions.eq("group", userGroupFinder.findByName(group.groupId())));
        }
        return countByCriteria(criteria) > 0;
    }

}
