/*
 * Builds the external-event queries on top of the generic Hibernate editable DAO. The interval
 * lookup turns each bound into three local-date-time forms, because stored times are compared
 * differently depending on the allDay and timeZone columns. It then combines separate conditions
 * for recurring and non-recurring events. The delete is a single bulk HQL statement.
 */
package com.valdador.pwfl.calendar.event;

import com.valdador.pwfl.support.HibernateEditableDao;

import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.List;

import org.hibernate.criterion.Conjunction;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Disjunction;
import org.hibernate.criterion.Restrictions;
import org.hibernate.query.Query;
import org.springframework.stereotype.Repository;

@Repository
public class ExternalCalendarEventEntityDaoImpl extends HibernateEditableDao<ExternalCalendarEventEntity, Long> implements ExternalCalendarEventEntityDao {

    @Override
    public List<ExternalCalendarEventEntity> getEventsForExternalCalendarByInterval(Long calendarId, OffsetDateTime fromDateTime, OffsetDateTime toDateTime) {
        DetachedCriteria detachedCriteria = DetachedCriteria.forClass(ExternalCalendarEventEntity.class);

        // Restricts every result to the given calendar. This filter still applies when both
        // interval bounds are null.
        detachedCriteria.add(Restrictions.eq("calendar.id", calendarId));

        /*
        Dla not recurrent events szukamy eventów dla których endDateTime >= początkowy zakres
        oraz startDateTime < końcowy zakres,
        a dla recurrent tylko startDateTime < końcowy zakres
        */
        Conjunction recurrentRestriction = Restrictions.and(
                Restrictions.isNotNull("recurrencePattern")
        );

        // With no bounds given, these two conjunctions only split rows by whether
        // recurrencePattern is null, so their OR matches every event of the calendar.
        Conjunction notRecurrentRestriction = Restrictions.and(
                Restrictions.isNull("recurrencePattern")
        );

        // Only non-recurring events get this lower bound on their end, so a recurring event is
        // kept however early it ends.
        if(fromDateTime != null){
            // For 2023-05-01T08:00+02:00 this gives 06:00 (UTC), 00:00 (start of the bound's own
            // date) and 08:00 (offset dropped), all on 2023-05-01. A row may satisfy more than one
            // branch, such as all-day with a null timeZone; the OR keeps it if any branch matches.
            LocalDateTime fromDateTimeUtc = fromDateTime.atZoneSameInstant(ZoneOffset.UTC).toLocalDateTime();
            LocalDateTime fromDateTimeAllDay = fromDateTime.toLocalDate().atStartOfDay();
            LocalDateTime fromDateTimeLocal = fromDateTime.toLocalDateTime();
            Disjunction fromDateTimeRestrictions = Restrictions.or(
                    //all-day event has time set at 00:00:00 / ex: all day event with time 15.01.2022 - from 2022-01-15T00:00:00 to 2022-01-15T00:00:00
                    Restrictions.and(
                            Restrictions.eq("allDay", true),
                            Restrictions.ge("endDateTimeUTC", fromDateTimeAllDay)
                    ),
                    //no all-day, no time zone event has date time in local time
                    Restrictions.and(
                            Restrictions.isNull("timeZone"),
                            Restrictions.ge("endDateTimeUTC", fromDateTimeLocal)
                    ),
                    //no all-day event has date time in utc
                    Restrictions.and(
                            Restrictions.eq("allDay", false),
                            Restrictions.isNotNull("timeZone"),
                            Restrictions.ge("endDateTimeUTC", fromDateTimeUtc)
                    )
            );

            notRecurrentRestriction.add(fromDateTimeRestrictions);
        }
        if(toDateTime != null){
            // These conversions mirror the ones for the lower bound. The comparison is strict, so
            // an event starting exactly at the bound is excluded.
            LocalDateTime toDateTimeUtc = toDateTime.atZoneSameInstant(ZoneOffset.UTC).toLocalDateTime();
            LocalDateTime toDateTimeAllDay = toDateTime.toLocalDate().atStartOfDay();
            LocalDateTime toDateTimeLocal = toDateTime.toLocalDateTime();
            Disjunction toDateTimeRestrictions = Restrictions.or(
                    //all-day event has time set at 00:00:00
                    Restrictions.and(
                            Restrictions.eq("allDay", true),
                            Restrictions.lt("startDateTimeUTC", toDateTimeAllDay)
                    ),
                    //no all-day, no time zone event has date time in local time
                    Restrictions.and(
                            Restrictions.isNull("timeZone"),
                            Restrictions.lt("startDateTimeUTC", toDateTimeLocal)
                    ),
                    //no all-day event has date time in utc
                    Restrictions.and(
                            Restrictions.eq("allDay", false),
                            Restrictions.isNotNull("timeZone"),
                            Restrictions.lt("startDateTimeUTC", toDateTimeUtc)
                    )
            );

            // The same disjunction instance is added to both conjunctions, so recurring events are
            // limited by their start only.
            recurrentRestriction.add(toDateTimeRestrictions);
            notRecurrentRestriction.add(toDateTimeRestrictions);
        }

        detachedCriteria.add(
                Restrictions.or(
                        recurrentRestriction,
                        notRecurrentRestriction
                )
        );
        // The final OR means each row needs to pass only the conjunction for its own recurrence
        // kind.
        return findByCriteria(detachedCriteria);
    }

    @Override
    public void removeAllByCalendarId(Long calendarId) {
        // This bulk delete runs directly in the database, so it skips the session's entity state.
        // Any instances already loaded in the session stay there unchanged.
        Query query = getSession().createQuery("DELETE FROM ExternalCalendarEventEntity " +
                "where calendar.id=:calendarId");
        query.setParameter("calendarId", calendarId);
        query.executeUpdate();
    }

}
