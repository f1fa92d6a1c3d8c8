/*
 * A mutable holder linking a user to an event together with an invitation status; Lombok generates
 * its accessors, all-args constructor and builder.
 */
package com.valdador.pwfl.calendar.event;

import com.valdador.pwfl.administration.user.User;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.Setter;

@AllArgsConstructor
@Getter
@Setter
@Builder
public class UserCalendarEventInvitation {

    private Long id;

    private User user;

    private UserCalendarEvent event;

    private EventInvitationStatus status;

}
