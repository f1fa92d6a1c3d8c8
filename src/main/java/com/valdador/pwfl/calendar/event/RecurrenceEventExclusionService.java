/*
 * Service operations for recurrence-event exclusions: listing them per event, fetching one by id,
 * creating one on behalf of a user, and deleting all of an event's exclusions. Only creation takes
 * a user, and it declares ownership and empty-field failures beyond the not-found case.
 */
package com.valdador.pwfl.calendar.event;

import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.calendar.exception.EventNotFoundException;
import com.valdador.pwfl.calendar.exception.RecurrenceEventExclusionNotFoundException;
import com.valdador.pwfl.calendar.exception.UnauthorizedEventOperationException;
import com.valdador.pwfl.support.EditableService;
import com.valdador.pwfl.util.exception.EmptyPropertyException;

import java.util.List;

public interface RecurrenceEventExclusionService extends EditableService<RecurrenceEventExclusionEntity, Long> {

    List<RecurrenceEventExclusion> getRecurrenceEventExclusionsForEvent(Long eventId)
            throws EventNotFoundException;

    RecurrenceEventExclusion getRecurrenceEventExclusion(Long id)
            throws RecurrenceEventExclusionNotFoundException;

    RecurrenceEventExclusion createRecurrenceEventExclusion(User user, RecurrenceEventExclusion recurrenceEventExclusion)
            throws EventNotFoundException, UnauthorizedEventOperationException, EmptyPropertyException;

    void deleteAllRecurrenceEventExclusionsForEvent(Long eventId)
            throws EventNotFoundException;

}
