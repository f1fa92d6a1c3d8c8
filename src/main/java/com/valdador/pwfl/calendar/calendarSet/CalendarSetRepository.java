/*
 * Persistence port for calendar sets that works in domain types rather than entities. The service
 * calls save for new sets and update when it writes over a stored set, and it looks up shared sets
 * by their link id.
 */
package com.valdador.pwfl.calendar.calendarSet;

import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.calendar.calendarSet.domain.CalendarSet;
import com.valdador.pwfl.calendar.calendarSet.domain.CalendarSetId;
import com.valdador.pwfl.calendar.calendarSet.domain.Name;
import com.valdador.pwfl.calendar.calendarSet.domain.Owner;
import com.valdador.pwfl.calendar.calendarSet.domain.ShareLinkId;

import java.util.List;
import java.util.Optional;

public interface CalendarSetRepository {

    List<CalendarSet> findByUser(User user);

    Optional<CalendarSet> findById(CalendarSetId id);

    CalendarSet save(CalendarSet calendarSet);

    void update(CalendarSet calendarSet);

    void delete(CalendarSetId id);

    /**
     * The service uses this before saving or renaming, so that one owner cannot have two sets with
     * the same name.
     */
    boolean existsCalendarSetWithSameNameAndOwner(Name name, Owner owner);

    Optional<CalendarSet> findByShareLink(ShareLinkId shareLinkId);

    List<CalendarSet> getAll();
}
