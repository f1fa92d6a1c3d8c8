/*
 * Stores and queries process resource reservations with Hibernate. The mapper converts domain
 * records to persistence entities and back at every boundary, so callers never see entities. Each
 * public method runs in a transaction. Period lookups and period counts share one criteria
 * builder, so the count always matches the rows that the find would return for the same bounds.
 */
package com.valdador.pwfl.calendar.processReservation;

import com.valdador.pwfl.calendar.Period;
import com.valdador.pwfl.calendar.processReservation.domain.CalendarResourceId;
import com.valdador.pwfl.calendar.processReservation.domain.ProcessResourceReservation;
import com.valdador.pwfl.calendar.processReservation.domain.ProcessResourceReservationId;
import com.valdador.pwfl.support.HibernateEditableDao;

import java.time.LocalDateTime;
import java.util.List;
import java.util.Optional;

import lombok.RequiredArgsConstructor;

import org.hibernate.criterion.Conjunction;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Restrictions;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

@Repository
@RequiredArgsConstructor
class HibernateProcessResourceReservationRepository extends HibernateEditableDao<ProcessResourceReservationEntity, Long>
        implements ProcessResourceReservationRepository {

    private final ProcessResourceReservationPersistenceMapper mapper;

    @Override
    @Transactional
    public ProcessResourceReservation save(ProcessResourceReservation processResourceReservation) {
        // The mapper's output is saved, and the result is mapped back from that saved entity
        // rather than from the input. The returned record therefore reflects state set during
        // saving, such as the id the facade reads.
        ProcessResourceReservationEntity entity = mapper.toEntity(processResourceReservation);
        save(entity);
        return mapper.toDomain(entity);
    }

    @Override
    @Transactional
    public List<ProcessResourceReservation> findByResourceIdAndPeriod(CalendarResourceId resourceId, Period period) {
        return findByCriteria(criteriaForReservationsByResourceIdAndPeriod(resourceId, period.startDateTimeUtc(), period.endDateTimeUtc()))
                .stream()
                .map(mapper::toDomain)
                .toList();
    }

    @Override
    @Transactional
    public Optional<ProcessResourceReservation> findById(ProcessResourceReservationId processResourceReservationId) {
        // get yields null for an unknown id, which becomes an empty Optional.
        ProcessResourceReservationEntity entity = get(processResourceReservationId.id());
        return Optional.ofNullable(entity)
                .map(mapper::toDomain);
    }

    @Override
    @Transactional
    public void delete(ProcessResourceReservationId processResourceReservationId) {
        ProcessResourceReservationEntity entity = get(processResourceReservationId.id());
        // Deleting an unknown id does nothing and raises no error.
        if (entity != null) {
            delete(entity);
        }
    }

    @Override
    @Transactional
    public long countByResourceIdAndPeriod(CalendarResourceId resourceId, LocalDateTime fromDateTimeUtc, LocalDateTime toDateTimeUtc) {
        return countByCriteria(criteriaForReservationsByResourceIdAndPeriod(resourceId, fromDateTimeUtc, toDateTimeUtc));
    }

    /**
     * Selects the resource's reservations that overlap the bounds, with both ends inclusive: start
     * must not be after the upper bound and end must not be before the lower bound. A null bound
     * leaves that side open.
     */
    private DetachedCriteria criteriaForReservationsByResourceIdAndPeriod(CalendarResourceId resourceId, LocalDateTime fromDateTimeUtc, LocalDateTime toDateTimeUtc) {
        DetachedCriteria criteria = DetachedCriteria.forClass(ProcessResourceReservationEntity.class);
        criteria.add(Restrictions.eq("calendarResource.id", resourceId.id()));

        // Restrictions.and with one criterion yields a Conjunction that the bound checks below can
        // extend.
        Conjunction allDayCondition = Restrictions.and(Restrictions.eq("allDay", true));
        Conjunction notAllDayCondition = Restrictions.and(Restrictions.eq("allDay", false));
        if (toDateTimeUtc != null) {
            // For all-day rows, both bounds are cut to midnight of their date. An upper bound of
            // 14:30 therefore becomes 00:00 that day, and an all-day reservation starting that day
            // still matches.
            allDayCondition.add(Restrictions.le("startDateTimeUTC", toDateTimeUtc.toLocalDate().atStartOfDay()));
            notAllDayCondition.add(Restrictions.le("startDateTimeUTC", toDateTimeUtc));
        }
        if (fromDateTimeUtc != null) {
            allDayCondition.add(Restrictions.ge("endDateTimeUTC", fromDateTimeUtc.toLocalDate().atStartOfDay()));
            notAllDayCondition.add(Restrictions.ge("endDateTimeUTC", fromDateTimeUtc));
        }
        // With both bounds null, the criteria match every row of the resource whose allDay is true
        // or false.
        criteria.add(Restrictions.or(allDayCondition, notAllDayCondition));

        return criteria;
    }

}
