/*
 * Calendar event model that adds recurrence, owner, participants, resource ids, a cancellation
 * flag and a time zone to the base Event.
 */
package com.valdador.pwfl.calendar.event;

import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.calendar.user.UserCalendarEventParticipant;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import lombok.Builder;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.experimental.SuperBuilder;

/**
 * With callSuper false, equality ignores the fields inherited from Event, so two events that
 * differ only there compare equal.
 */
@EqualsAndHashCode(callSuper = false)
@Data
@SuperBuilder
public final class UserCalendarEvent extends Event {

    RecurrenceDefinition recurrenceDefinition;
    User owner;
    /**
     * Builder.Default makes builder-created events start with empty collections instead of null.
     */
    @Builder.Default
    Set<UserCalendarEventParticipant> participants = new HashSet<>();
    @Builder.Default
    List<Long> resourceIds = new ArrayList<>();
    boolean cancelled;
    String timeZone;

    /**
     * Builder.Default strips the field initializers, so this constructor must create the empty
     * collections itself.
     */
    public UserCalendarEvent(Long id) {
        super(id);
        this.participants = new HashSet<>();
        this.resourceIds = new ArrayList<>();
    }
}
