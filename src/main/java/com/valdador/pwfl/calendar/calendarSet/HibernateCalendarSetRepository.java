/*
 * Stores and loads calendar sets through Hibernate, turning domain records into CalendarSetEntity
 * objects and back with the injected mapper on every read and write. Queries are built as
 * DetachedCriteria and run by the inherited DAO helpers (findByCriteria, countByCriteria, findOne,
 * get, save, merge, delete). Callers work only with CalendarSet and its value records, never with
 * entities. Most methods run in their own transaction; findByShareLink and getAll carry no
 * annotation here.
 */
package com.valdador.pwfl.calendar.calendarSet;

import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.calendar.calendarSet.domain.CalendarSet;
import com.valdador.pwfl.calendar.calendarSet.domain.CalendarSetId;
import com.valdador.pwfl.calendar.calendarSet.domain.Name;
import com.valdador.pwfl.calendar.calendarSet.domain.Owner;
import com.valdador.pwfl.calendar.calendarSet.domain.ShareLinkId;
import com.valdador.pwfl.support.HibernateEditableDao;

import java.util.List;
import java.util.Optional;

import lombok.RequiredArgsConstructor;

import org.hibernate.criterion.CriteriaSpecification;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Restrictions;
import org.hibernate.sql.JoinType;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

@Repository
@RequiredArgsConstructor
class HibernateCalendarSetRepository extends HibernateEditableDao<CalendarSetEntity, Long> implements CalendarSetRepository {

    private final CalendarSetPersistenceMapper mapper;

    @Override
    @Transactional
    public List<CalendarSet> findByUser(final User user) {
        final DetachedCriteria detachedCriteria = DetachedCriteria.forClass(CalendarSetEntity.class);

        // A left outer join keeps sets with no shares at all, so an owner still finds them through
        // the first condition.
        detachedCriteria.createAlias("shares", "shares", JoinType.LEFT_OUTER_JOIN);
        detachedCriteria.add(
                Restrictions.or(
                        Restrictions.eq("owner", user), // user is owner
                        Restrictions.eq("shares.user", user), // user has been granted access
                        Restrictions.in("shares.group", user.getGroups()) // user is in group that has been granted access
                )
        );
        // The join yields one row per matching share, so a set shared twice with the user would
        // appear twice without this de-duplication by root entity.
        detachedCriteria.setResultTransformer(CriteriaSpecification.DISTINCT_ROOT_ENTITY);

        return findByCriteria(detachedCriteria).stream()
                .map(mapper::toDomain)
                .toList();
    }

    @Override
    @Transactional
    public Optional<CalendarSet> findById(final CalendarSetId calendarSetId) {
        // get returns null for an unknown id, which becomes an empty Optional instead of an
        // exception.
        return Optional.ofNullable(get(calendarSetId.id()))
                .map(mapper::toDomain);
    }

    @Override
    @Transactional
    public CalendarSet save(final CalendarSet calendarSet) {
        final CalendarSetEntity calendarSetEntity = mapper.toEntity(calendarSet);

        save(calendarSetEntity);

        // Maps the entity after save rather than returning the input, so the result reflects the
        // entity as save left it.
        return mapper.toDomain(calendarSetEntity);
    }

    @Override
    @Transactional
    public void update(final CalendarSet calendarSet) {
        final CalendarSetEntity calendarSetEntity = mapper.toEntity(calendarSet);

        // merge copies the mapped state onto the stored row that has the same id.
        merge(calendarSetEntity);
    }

    @Override
    @Transactional
    public void delete(final CalendarSetId calendarSetId) {
        final CalendarSetEntity entity = get(calendarSetId.id());

        // An unknown id is a silent no-op, not an error.
        if (entity != null) {
            delete(entity);
        }
    }

    @Override
    @Transactional
    public boolean existsCalendarSetWithSameNameAndOwner(final Name name, final Owner owner) {
        final DetachedCriteria detachedCriteria = DetachedCriteria.forClass(CalendarSetEntity.class);

        detachedCriteria.add(Restrictions.eq("name", name.name()));

        // Inner join on owner; the owner's userId is compared with the user entity's userName.
        // Name is already trimmed, so "Work " and "Work" collide.
        detachedCriteria.createAlias("owner", "owner");
        detachedCriteria.add(Restrictions.eq("owner.userName", owner.userId()));

        return countByCriteria(detachedCriteria) > 0;
    }

    @Override
    public Optional<CalendarSet> findByShareLink(final ShareLinkId shareLinkId) {
        final DetachedCriteria detachedCriteria = DetachedCriteria.forClass(CalendarSetEntity.class);

        detachedCriteria.add(Restrictions.eq("shareLinkId", shareLinkId.shareLinkId()));

        // findOne returns null when no set carries that link, giving an empty Optional.
        return Optional.ofNullable(findOne(detachedCriteria))
                .map(mapper::toDomain);
    }

    @Override
    public List<CalendarSet> getAll() {
        // Calls the inherited getAll explicitly, since this method overrides it with a domain
        // return type.
        return super.getAll().stream().map(mapper::toDomain).toList();
    }

}
