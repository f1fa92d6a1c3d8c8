/*
 * Declares the view calendar lookups beyond generic editing: by owner, name clashes per owner, by
 * share link, and whether a view is used.
 */
package com.valdador.pwfl.calendar;

import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.support.EditableDao;

import java.util.List;
import java.util.Optional;

public interface ViewCalendarEntityDao extends EditableDao<ViewCalendarEntity, Long> {

    List<ViewCalendarEntity> findByUser(User user);

    boolean existsCalendarWithSameNameAndOwner(String calendarName, User owner);

    Optional<ViewCalendarEntity> findOneByShareLinkId(String sharedLink);

    boolean existsByViewId(long viewId);

}
