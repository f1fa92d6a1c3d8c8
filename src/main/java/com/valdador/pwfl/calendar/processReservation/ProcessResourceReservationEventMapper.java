/*
 * Turns a domain reservation into a calendar event for one viewing user, with content that depends
 * on whether the user may view the process history. Users without that right get a masked event
 * with a generic localized title and no process or activity id, but still the times and resource,
 * so the slot shows as taken. Users with access get the resolved title, the process id and an
 * activity assigned to them in that process. Both branches mark the event as OCCUPIED.
 */
package com.valdador.pwfl.calendar.processReservation;

import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.calendar.event.EventDisplay;
import com.valdador.pwfl.calendar.event.ProcessResourceReservationEvent;
import com.valdador.pwfl.calendar.processReservation.domain.ProcessResourceReservation;
import com.valdador.pwfl.i18n.MessageHelperBean;
import com.valdador.pwfl.workflow.CheckProcessAccess;
import com.valdador.pwfl.workflow.activity.Activity;
import com.valdador.pwfl.workflow.activity.ActivityFinder;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Component;

@Component
@RequiredArgsConstructor
public class ProcessResourceReservationEventMapper {

    private final ReservationTitleResolver reservationTitleResolver;
    private final CheckProcessAccess checkProcessAccess;
    private final ActivityFinder activityFinder;
    private final MessageHelperBean messageHelper;

    public ProcessResourceReservationEvent toProcessResourceReservationEvent(ProcessResourceReservation domain, User user) {
        // Runs before title resolution, so for users without access the process variables used in
        // a name template are never read.
        if (!checkProcessAccess.canUserViewProcessHistory(user.getUserName(), domain.processId().processId())) {
            return ProcessResourceReservationEvent.builder()
                    .id(domain.id().id())
                    .title(messageHelper.getMessage("Wydarzenie"))
                    .allDay(domain.period().allDay())
                    .startDateTimeUTC(domain.period().startDateTimeUtc())
                    .endDateTimeUTC(domain.period().endDateTimeUtc())
                    .eventDisplay(EventDisplay.OCCUPIED)
                    .resourceId(domain.resourceId().id())
                    .build();
        }

        // Takes only the first activity the finder returns, so which one wins depends on the
        // finder's order; with no assigned activity the event carries a null activity id.
        String activityId = activityFinder.findActivitiesAssignedToUserFromProcess(user.getUserName(), domain.processId().processId())
                .stream()
                .findFirst()
                .map(Activity::getActivityId)
                .orElse(null);

        // Falls back to the process name when the reservation has no usable name template.
        String title = reservationTitleResolver.resolveTitle(domain);

        return ProcessResourceReservationEvent.builder()
                .id(domain.id().id())
                .title(title)
                .allDay(domain.period().allDay())
                .startDateTimeUTC(domain.period().startDateTimeUtc())
                .endDateTimeUTC(domain.period().endDateTimeUtc())
                .eventDisplay(EventDisplay.OCCUPIED)
                .processId(domain.processId().processId())
                .activityId(activityId)
                .resourceId(domain.resourceId().id())
                .build();
    }

}
