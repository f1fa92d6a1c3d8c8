/*
 * Builds Hibernate Criteria queries over calendar events to list events of a calendar, an owner,
 * an invited user or a resource within an optional time window, to count them, and to test whether
 * a user is free. Each interval filter is an OR of two branches: one for all-day events and one
 * for timed events, because the two kinds get different bounds. The availability check runs the
 * owned-events count first and runs the accepted-participation count only when the first finds
 * nothing. Every query is built as a DetachedCriteria and passed to findByCriteria or
 * countByCriteria inherited from HibernateEditableDao.
 */
package com.valdador.pwfl.calendar.event;

import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.calendar.user.UserCalendarEntity;
import com.valdador.pwfl.support.HibernateEditableDao;

import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.List;

import javax.annotation.Nullable;

import org.hibernate.criterion.Conjunction;
import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;
import org.hibernate.criterion.Subqueries;
import org.hibernate.sql.JoinType;
import org.springframework.stereotype.Repository;

@Repository
public class UserCalendarEventEntityDaoImpl extends HibernateEditableDao<UserCalendarEventEntity, Long> implements UserCalendarEventEntityDao {

    /**
     * Returns the calendar's non-hidden events that overlap the window, using inclusive bounds:
     * start <= to and end >= from. A null bound drops that side of the test. With both bounds
     * null, the OR reduces to allDay being true or false, so only the calendar and hidden filters
     * narrow the result.
     */
    @Override
    public List<UserCalendarEventEntity> findByCalendarIdAndInterval(
        final Long calendarId,
        final @Nullable OffsetDateTime fromDateTime,
        final @Nullable OffsetDateTime toDateTime
    ) {

        final DetachedCriteria detachedCriteria = DetachedCriteria.forClass(UserCalendarEventEntity.class);
        detachedCriteria.add(Restrictions.eq("calendar.id", calendarId));

        // Each branch starts with its allDay flag, so the bounds added below apply only to events
        // of that kind.
        final Conjunction allDayCondition = Restrictions.and(Restrictions.eq("allDay", true));
        final Conjunction notAllDayCondition = Restrictions.and(Restrictions.eq("allDay", false));

        if (toDateTime != null) {
            // Timed events are stored in UTC, so the bound is first shifted to UTC. All-day events
            // are compared with the bound's own wall-clock time. For example, with toDateTime at
            // 10:00+02:00, timed events are compared with 08:00 and all-day events with 10:00.
            notAllDayCondition.add(Restrictions.le("startDateTimeUTC", toDateTime.atZoneSameInstant(ZoneOffset.UTC).toLocalDateTime()));
            allDayCondition.add(Restrictions.le("startDateTimeUTC", toDateTime.toLocalDateTime()));
        }
        if (fromDateTime != null) {
            notAllDayCondition.add(Restrictions.ge("endDateTimeUTC", fromDateTime.atZoneSameInstant(ZoneOffset.UTC).toLocalDateTime()));
            allDayCondition.add(Restrictions.ge("endDateTimeUTC", fromDateTime.toLocalDateTime()));
        }

        detachedCriteria.add(Restrictions.or(allDayCondition, notAllDayCondition));
        // Hidden events are left out of this listing, while cancelled ones are kept.
        detachedCriteria.add(Restrictions.eq("hidden", false));
        return this.findByCriteria(detachedCriteria);
    }

    /**
     * Returns true only when no non-cancelled, non-recurring event overlaps the interval, either
     * one the user owns or one the user has accepted. excludedEventId keeps the event being
     * checked from clashing with itself. Recurring events are not looked at here.
     */
    @Override
    public boolean isUserAvailableIgnoringRecurringEvents(
        final User user,
        final LocalDateTime fromDateTimeUtc,
        final LocalDateTime toDateTimeUtc,
        final boolean allDay,
        final @Nullable Long excludedEventId
    ) {

        // All-day events are compared against whole days covering the requested interval
        final LocalDateTime fromDateTimeAllDayConditionFilter = fromDateTimeUtc.toLocalDate()
                                                                               .atStartOfDay();
        // The upper bound is rounded up to the next midnight so that the whole last day is
        // covered. For example, a request from 09:30 to 17:00 on one day gives an all-day window
        // from 00:00 that day to 00:00 the next day.
        final LocalDateTime toDateTimeAllDayConditionFilter = toDateTimeUtc.toLocalDate()
                                                                           .plusDays(1)
                                                                           .atStartOfDay();

        // When the request is itself all-day, timed events are also tested against the whole-day
        // window. A meeting at 14:00 then clashes with an all-day request for that day.
        final LocalDateTime toDateTimeFilterNotAllDayConditionFilter = allDay ? toDateTimeAllDayConditionFilter : toDateTimeUtc;
        final LocalDateTime fromDateTimeFilterNotAllDayConditionFilter = allDay ? fromDateTimeAllDayConditionFilter : fromDateTimeUtc;

        // A single owned clash is enough to answer false, so the participation query is skipped in
        // that case.
        if (countNonRecurringEventsOwnedByUserDuringInterval(user,
                                                             fromDateTimeAllDayConditionFilter,
                                                             toDateTimeAllDayConditionFilter,
                                                             fromDateTimeFilterNotAllDayConditionFilter,
                                                             toDateTimeFilterNotAllDayConditionFilter,
                                                             excludedEventId) > 0) {
            return false;
        }

        // Reached only when no owned event clashes. The result is then decided by accepted
        // invitations alone.
        return countNonRecurringEventsUserParticipatesInDuringInterval(user,
                                                                       fromDateTimeAllDayConditionFilter,
                                                                       toDateTimeAllDayConditionFilter,
                                                                       fromDateTimeFilterNotAllDayConditionFilter,
                                                                       toDateTimeFilterNotAllDayConditionFilter,
                                                                       excludedEventId) == 0;
    }

    /**
     * Shares its criteria with countByResourceIdAndInterval, so the list and the count always
     * apply the same filter.
     */
    @Override
    public List<UserCalendarEventEntity> findByResourceIdAndInterval(
        final Long resourceId,
        final @Nullable LocalDateTime fromDateTimeUtc,
        final @Nullable LocalDateTime toDateTimeUtc
    ) {
        return this.findByCriteria(getCriteriaForResourceIdAndInterval(resourceId, fromDateTimeUtc, toDateTimeUtc));
    }

    /**
     * Matches non-cancelled events linked to the resource that overlap the window, with inclusive
     * bounds. Both bounds here are already in UTC. For all-day events, both bounds are cut back to
     * midnight of their day: with from at 15:00, an all-day event ending at 00:00 that day still
     * matches.
     */
    private DetachedCriteria getCriteriaForResourceIdAndInterval(
        final Long resourceId,
        final @Nullable LocalDateTime fromDateTimeUtc,
        final @Nullable LocalDateTime toDateTimeUtc
    ) {
        final DetachedCriteria detachedCriteria = DetachedCriteria.forClass(UserCalendarEventEntity.class);
        detachedCriteria.add(Restrictions.eq("resources.id", resourceId));

        final Conjunction allDayCondition = Restrictions.and(Restrictions.eq("allDay", true));
        final Conjunction notAllDayCondition = Restrictions.and(Restrictions.eq("allDay", false));

        if (toDateTimeUtc != null) {
            notAllDayCondition.add(Restrictions.le("startDateTimeUTC", toDateTimeUtc));
            // Truncating the upper bound lets an all-day event that starts at midnight of the last
            // day still match when the timed upper bound falls later that day.
            allDayCondition.add(Restrictions.le("startDateTimeUTC", toDateTimeUtc.toLocalDate().atStartOfDay()));
        }
        if (fromDateTimeUtc != null) {
            notAllDayCondition.add(Restrictions.ge("endDateTimeUTC", fromDateTimeUtc));
            allDayCondition.add(Restrictions.ge("endDateTimeUTC", fromDateTimeUtc.toLocalDate().atStartOfDay()));
        }

        detachedCriteria.add(Restrictions.or(allDayCondition, notAllDayCondition));
        // This filter skips cancelled events, whereas the calendar and owner listings skip hidden
        // ones.
        detachedCriteria.add(Restrictions.eq("cancelled", false));
        return detachedCriteria;
    }

    /**
     * Counts the user's own non-cancelled, single-occurrence events that clash with the
     * precomputed windows. For timed events the tests are strict (start < to and end > from), so
     * intervals that only touch do not clash. A 09:00–10:00 event and a 10:00–11:00 request give
     * 10:00 > 10:00, which is false, so they do not clash.
     */
    private long countNonRecurringEventsOwnedByUserDuringInterval(
        final User user,
        final LocalDateTime fromDateTimeAllDayConditionFilter,
        final LocalDateTime toDateTimeAllDayConditionFilter,
        final LocalDateTime fromDateTimeNotAllDayConditionFilter,
        final LocalDateTime toDateTimeNotAllDayConditionFilter,
        final @Nullable Long excludedEventId
    ) {
        final DetachedCriteria criteriaForEventsOwnedByUser = DetachedCriteria.forClass(UserCalendarEventEntity.class);
        criteriaForEventsOwnedByUser.add(Restrictions.eq("owner", user));

        final Conjunction allDayCondition = Restrictions.and(Restrictions.eq("allDay", true));
        // An all-day event clashes if it starts before the midnight after the window and ends at
        // or after the window's first midnight.
        allDayCondition.add(Restrictions.lt("startDateTimeUTC", toDateTimeAllDayConditionFilter));
        allDayCondition.add(Restrictions.ge("endDateTimeUTC", fromDateTimeAllDayConditionFilter));

        final Conjunction notAllDayCondition = Restrictions.and(Restrictions.eq("allDay", false));
        notAllDayCondition.add(Restrictions.lt("startDateTimeUTC", toDateTimeNotAllDayConditionFilter));
        notAllDayCondition.add(Restrictions.gt("endDateTimeUTC", fromDateTimeNotAllDayConditionFilter));

        criteriaForEventsOwnedByUser.add(Restrictions.or(allDayCondition, notAllDayCondition));
        criteriaForEventsOwnedByUser.add(Restrictions.eq("cancelled", false));
        // Only events without a recurrence pattern are counted. Recurring ones are fetched by the
        // findRecurring methods.
        criteriaForEventsOwnedByUser.add(Restrictions.isNull("recurrencePattern"));
        // Skips the event being edited so that it is not counted against itself.
        if (excludedEventId != null) {
            criteriaForEventsOwnedByUser.add(Restrictions.ne("id", excludedEventId));
        }
        return this.countByCriteria(criteriaForEventsOwnedByUser);
    }

    /**
     * Counts non-cancelled, single-occurrence events in which the user holds an ACCEPTED
     * invitation, using the same clash windows as the owner count. The root alias "event" lets
     * joined properties be told apart from the unqualified root properties used in the date
     * conditions.
     */
    private long countNonRecurringEventsUserParticipatesInDuringInterval(
        final User user,
        final LocalDateTime fromDateTimeAllDayConditionFilter,
        final LocalDateTime toDateTimeAllDayConditionFilter,
        final LocalDateTime fromDateTimeNotAllDayConditionFilter,
        final LocalDateTime toDateTimeNotAllDayConditionFilter,
        final @Nullable Long excludedEventId
    ) {
        final DetachedCriteria criteriaForEventsUserParticipates = DetachedCriteria.forClass(UserCalendarEventEntity.class, "event");
        criteriaForEventsUserParticipates.add(Restrictions.eq("event.cancelled", false));
        // This is an inner join, so events without participants can never match this query.
        criteriaForEventsUserParticipates.createAlias("event.participants", "participant");
        criteriaForEventsUserParticipates.add(Restrictions.eq("participant.user", user));
        // Pending or declined invitations do not make the user busy.
        criteriaForEventsUserParticipates.add(Restrictions.eq("participant.status", EventInvitationStatus.ACCEPTED));

        final Conjunction allDayCondition = Restrictions.and(Restrictions.eq("allDay", true));
        allDayCondition.add(Restrictions.lt("startDateTimeUTC", toDateTimeAllDayConditionFilter));
        allDayCondition.add(Restrictions.ge("endDateTimeUTC", fromDateTimeAllDayConditionFilter));

        final Conjunction notAllDayCondition = Restrictions.and(Restrictions.eq("allDay", false));
        notAllDayCondition.add(Restrictions.lt("startDateTimeUTC", toDateTimeNotAllDayConditionFilter));
        notAllDayCondition.add(Restrictions.gt("endDateTimeUTC", fromDateTimeNotAllDayConditionFilter));

        criteriaForEventsUserParticipates.add(Restrictions.isNull("recurrencePattern"));
        if (excludedEventId != null) {
            criteriaForEventsUserParticipates.add(Restrictions.ne("event.id", excludedEventId));
        }

        criteriaForEventsUserParticipates.add(Restrictions.or(allDayCondition, notAllDayCondition));
        return this.countByCriteria(criteriaForEventsUserParticipates);
    }

    /**
     * Counts the rows that findByResourceIdAndInterval would return for the same arguments.
     */
    @Override
    public long countByResourceIdAndInterval(
        final Long resourceId,
        final @Nullable LocalDateTime fromDateTimeUtc,
        final @Nullable LocalDateTime toDateTimeUtc
    ) {
        return this.countByCriteria(getCriteriaForResourceIdAndInterval(resourceId, fromDateTimeUtc, toDateTimeUtc));
    }

    /**
     * Lists the user's non-hidden events that belong to no calendar, using the same inclusive
     * overlap rules as findByCalendarIdAndInterval, including the UTC shift for timed events only.
     */
    @Override
    public List<UserCalendarEventEntity> findByUserAndInterval(
        final User user,
        final @Nullable OffsetDateTime fromDateTime,
        final @Nullable OffsetDateTime toDateTime
    ) {

        final DetachedCriteria detachedCriteria = DetachedCriteria.forClass(UserCalendarEventEntity.class);
        // Only events with no calendar are returned. Events placed in a calendar are read through
        // findByCalendarIdAndInterval.
        detachedCriteria.add(Restrictions.isNull("calendar"));
        detachedCriteria.add(Restrictions.eq("owner", user));

        final Conjunction allDayCondition = Restrictions.and(Restrictions.eq("allDay", true));
        final Conjunction notAllDayCondition = Restrictions.and(Restrictions.eq("allDay", false));

        if (toDateTime != null) {
            notAllDayCondition.add(Restrictions.le("startDateTimeUTC", toDateTime.atZoneSameInstant(ZoneOffset.UTC).toLocalDateTime()));
            allDayCondition.add(Restrictions.le("startDateTimeUTC", toDateTime.toLocalDateTime()));
        }
        if (fromDateTime != null) {
            notAllDayCondition.add(Restrictions.ge("endDateTimeUTC", fromDateTime.atZoneSameInstant(ZoneOffset.UTC).toLocalDateTime()));
            allDayCondition.add(Restrictions.ge("endDateTimeUTC", fromDateTime.toLocalDateTime()));
        }

        detachedCriteria.add(Restrictions.or(allDayCondition, notAllDayCondition));
        detachedCriteria.add(Restrictions.eq("hidden", false));
        return this.findByCriteria(detachedCriteria);
    }

    /**
     * Lists events in which the user has an invitation of any status that overlap the window.
     * Unlike the other listings, it filters on neither hidden nor cancelled.
     */
    @Override
    public List<UserCalendarEventEntity> findByInvitedUserAndInterval(
        final User user,
        final @Nullable OffsetDateTime fromDateTime,
        final @Nullable OffsetDateTime toDateTime
    ) {

        final DetachedCriteria detachedCriteria = DetachedCriteria.forClass(UserCalendarEventEntity.class);
        detachedCriteria.createAlias("participants", "invitations");
        detachedCriteria.add(Restrictions.eq("invitations.user", user));

        final Conjunction allDayCondition = Restrictions.and(Restrictions.eq("allDay", true));
        final Conjunction notAllDayCondition = Restrictions.and(Restrictions.eq("allDay", false));

        if (toDateTime != null) {
            notAllDayCondition.add(Restrictions.le("startDateTimeUTC", toDateTime.atZoneSameInstant(ZoneOffset.UTC).toLocalDateTime()));
            allDayCondition.add(Restrictions.le("startDateTimeUTC", toDateTime.toLocalDateTime()));
        }
        if (fromDateTime != null) {
            notAllDayCondition.add(Restrictions.ge("endDateTimeUTC", fromDateTime.atZoneSameInstant(ZoneOffset.UTC).toLocalDateTime()));
            allDayCondition.add(Restrictions.ge("endDateTimeUTC", fromDateTime.toLocalDateTime()));
        }

        detachedCriteria.add(Restrictions.or(allDayCondition, notAllDayCondition));
        return this.findByCriteria(detachedCriteria);
    }

    /**
     * Counts the user's events in the given calendar or, when calendarId is null, the user's
     * events that have no calendar.
     */
    @Override
    public long countByCalendarIdAndOwner(
        final Long calendarId,
        final User user
    ) {
        final DetachedCriteria detachedCriteria = DetachedCriteria.forClass(UserCalendarEventEntity.class);
        detachedCriteria.add(Restrictions.eq("owner", user));

        // A left outer join keeps events whose calendar is null. An inner join would drop them,
        // and the null-calendar count would always be zero.
        detachedCriteria.createAlias("calendar", "calendar", JoinType.LEFT_OUTER_JOIN);
        if (calendarId == null) {
            detachedCriteria.add(Restrictions.isNull("calendar"));
        } else {
            detachedCriteria.add(Restrictions.eq("calendar.id", calendarId));
        }
        return this.countByCriteria(detachedCriteria);
    }

    /**
     * Returns the user's own non-cancelled recurring events whose stored start/end span meets the
     * same windows as the availability check. The events come back as entities and are not
     * expanded into occurrences here.
     */
    @Override
    public List<UserCalendarEventEntity> findRecurringEventsByUserAndInterval(
        final User user,
        final LocalDateTime fromDateTimeUtc,
        final LocalDateTime toDateTimeUtc,
        final boolean allDay,
        final @Nullable Long excludedEventId
    ) {
        final LocalDateTime fromDateTimeAllDayConditionFilter = fromDateTimeUtc.toLocalDate()
                                                                               .atStartOfDay();
        final LocalDateTime toDateTimeAllDayConditionFilter = toDateTimeUtc.toLocalDate()
                                                                           .plusDays(1)
                                                                           .atStartOfDay();
        final LocalDateTime toDateTimeNotAllDayConditionFilter = allDay ? toDateTimeAllDayConditionFilter : toDateTimeUtc;
        final LocalDateTime fromDateTimeNotAllDayConditionFilter = allDay ? fromDateTimeAllDayConditionFilter : fromDateTimeUtc;

        final DetachedCriteria criteriaForEventsOwnedByUser = DetachedCriteria.forClass(UserCalendarEventEntity.class);
        criteriaForEventsOwnedByUser.add(Restrictions.eq("owner", user));

        final Conjunction allDayCondition = Restrictions.and(Restrictions.eq("allDay", true));
        allDayCondition.add(Restrictions.lt("startDateTimeUTC", toDateTimeAllDayConditionFilter));
        allDayCondition.add(Restrictions.ge("endDateTimeUTC", fromDateTimeAllDayConditionFilter));

        final Conjunction notAllDayCondition = Restrictions.and(Restrictions.eq("allDay", false));
        notAllDayCondition.add(Restrictions.lt("startDateTimeUTC", toDateTimeNotAllDayConditionFilter));
        notAllDayCondition.add(Restrictions.gt("endDateTimeUTC", fromDateTimeNotAllDayConditionFilter));

        criteriaForEventsOwnedByUser.add(Restrictions.or(allDayCondition, notAllDayCondition));
        criteriaForEventsOwnedByUser.add(Restrictions.eq("cancelled", false));
        criteriaForEventsOwnedByUser.add(Restrictions.isNotNull("recurrencePattern"));
        if (excludedEventId != null) {
            criteriaForEventsOwnedByUser.add(Restrictions.ne("id", excludedEventId));
        }
        return this.findByCriteria(criteriaForEventsOwnedByUser);
    }

    /**
     * The recurring counterpart of the participation count: it returns the recurring,
     * non-cancelled events in which the user has an ACCEPTED invitation and that meet the same
     * windows.
     */
    @Override
    public List<UserCalendarEventEntity> findRecurringEventsByInvitedUserAndInterval(
        final User user,
        final LocalDateTime fromDateTimeUtc,
        final LocalDateTime toDateTimeUtc,
        final boolean allDay,
        final @Nullable Long excludedEventId
    ) {
        final LocalDateTime fromDateTimeAllDayConditionFilter = fromDateTimeUtc.toLocalDate()
                                                                               .atStartOfDay();
        final LocalDateTime toDateTimeAllDayConditionFilter = toDateTimeUtc.toLocalDate()
                                                                           .plusDays(1)
                                                                           .atStartOfDay();
        final LocalDateTime toDateTimeNotAllDayConditionFilter = allDay ? toDateTimeAllDayConditionFilter : toDateTimeUtc;
        final LocalDateTime fromDateTimeNotAllDayConditionFilter = allDay ? fromDateTimeAllDayConditionFilter : fromDateTimeUtc;

        final DetachedCriteria criteriaForEventsUserParticipates = DetachedCriteria.forClass(UserCalendarEventEntity.class, "event");
        criteriaForEventsUserParticipates.add(Restrictions.eq("event.cancelled", false));
        criteriaForEventsUserParticipates.createAlias("event.participants", "participant");
        criteriaForEventsUserParticipates.add(Restrictions.eq("participant.user", user));
        criteriaForEventsUserParticipates.add(Restrictions.eq("participant.status", EventInvitationStatus.ACCEPTED));

        final Conjunction allDayCondition = Restrictions.and(Restrictions.eq("allDay", true));
        allDayCondition.add(Restrictions.lt("startDateTimeUTC", toDateTimeAllDayConditionFilter));
        allDayCondition.add(Restrictions.ge("endDateTimeUTC", fromDateTimeAllDayConditionFilter));

        final Conjunction notAllDayCondition = Restrictions.and(Restrictions.eq("allDay", false));
        notAllDayCondition.add(Restrictions.lt("startDateTimeUTC", toDateTimeNotAllDayConditionFilter));
        notAllDayCondition.add(Restrictions.gt("endDateTimeUTC", fromDateTimeNotAllDayConditionFilter));

        criteriaForEventsUserParticipates.add(Restrictions.isNotNull("recurrencePattern"));
        if (excludedEventId != null) {
            criteriaForEventsUserParticipates.add(Restrictions.ne("event.id", excludedEventId));
        }
        criteriaForEventsUserParticipates.add(Restrictions.or(allDayCondition, notAllDayCondition));
        return this.findByCriteria(criteriaForEventsUserParticipates);
    }

    /**
     * Returns true if at least one event linked to the resource is reachable by the user: the user
     * owns it, the user is invited to it with any status, or it sits in a calendar the user owns
     * or that is shared with the user or one of the user's groups. Cancelled events are not
     * filtered out.
     */
    @Override
    public boolean hasAnyEventWithResource(
        final User user,
        final long resourceId
    ) {
        final DetachedCriteria calendarsSubQuery = DetachedCriteria.forClass(UserCalendarEntity.class);
        // A left join keeps calendars that have no shares, so the owner condition can still match
        // them.
        calendarsSubQuery.createAlias("shares", "shares", JoinType.LEFT_OUTER_JOIN);
        // Projects calendar ids so that the subquery can feed the propertyIn test below.
        calendarsSubQuery.setProjection(Projections.property("id"));
        calendarsSubQuery.add(Restrictions.or(
            Restrictions.eq("owner", user),
            Restrictions.eq("shares.user", user),
            Restrictions.in("shares.group", user.getGroups())
        ));

        final DetachedCriteria eventCriteria = DetachedCriteria.forClass(UserCalendarEventEntity.class);
        // A left join keeps events without participants, so the owner and calendar conditions can
        // still match them.
        eventCriteria.createAlias("participants", "invitations", JoinType.LEFT_OUTER_JOIN);
        // This is an inner join, so events with no calendar are left out even when the user owns
        // them.
        eventCriteria.createAlias("calendar", "calendar");
        eventCriteria.add(Restrictions.eq("resources.id", resourceId));
        eventCriteria.add(Restrictions.or(
            Restrictions.eq("owner", user),
            Restrictions.eq("invitations.user", user),
            Subqueries.propertyIn("calendar.id", calendarsSubQuery)
        ));

        return countByCriteria(eventCriteria) > 0;
    }
}
