/*
 * Data access contract for calendar events, extending EditableDao with a Long key and adding
 * interval queries by calendar, resource, owner or invited user, along with availability checks,
 * counts and a resource-usage check. Calendar and user queries take OffsetDateTime bounds, while
 * resource, availability and recurring-event queries take LocalDateTime bounds.
 */
package com.valdador.pwfl.calendar.event;

import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.support.EditableDao;

import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.util.List;

import javax.annotation.Nullable;

public interface UserCalendarEventEntityDao extends EditableDao<UserCalendarEventEntity, Long> {

    /**
     * Either bound may be null.
     */
    List<UserCalendarEventEntity> findByCalendarIdAndInterval(Long calendarId, @Nullable OffsetDateTime start,
                                                              @Nullable OffsetDateTime end);

    /**
     * The parameters mirror the entity's UTC LocalDateTime columns and allDay flag, and
     * excludedEventId may be null.
     */
    boolean isUserAvailableIgnoringRecurringEvents(User participant, LocalDateTime startDateTimeUTC, LocalDateTime endDateTimeUTC, boolean allDay, @Nullable Long excludedEventId);

    List<UserCalendarEventEntity> findByResourceIdAndInterval(Long resourceId, @Nullable LocalDateTime start,
                                                              @Nullable LocalDateTime end);

    /**
     * Returns a count instead of loading the entities.
     */
    long countByResourceIdAndInterval(Long resourceId, @Nullable LocalDateTime start, @Nullable LocalDateTime end);

    List<UserCalendarEventEntity> findByUserAndInterval(User participant, @Nullable OffsetDateTime start,
                                                        @Nullable OffsetDateTime end);

    List<UserCalendarEventEntity> findByInvitedUserAndInterval(User participant, @Nullable OffsetDateTime start,
                                                               @Nullable OffsetDateTime end);

    long countByCalendarIdAndOwner(Long calendarId, User owner);


    /**
     * Unlike the interval finders, start and end here are not marked nullable; only
     * excludedEventId may be null.
     */
    List<UserCalendarEventEntity> findRecurringEventsByUserAndInterval(User participant, LocalDateTime start, LocalDateTime end, boolean allDay, @Nullable Long excludedEventId);

    List<UserCalendarEventEntity> findRecurringEventsByInvitedUserAndInterval(User participant, LocalDateTime start, LocalDateTime end, boolean allDay, @Nullable Long excludedEventId);

    /**
     * Takes a primitive long, so the resource id can never be null here.
     */
    boolean hasAnyEventWithResource(User currentUser, long resourceId);
}
