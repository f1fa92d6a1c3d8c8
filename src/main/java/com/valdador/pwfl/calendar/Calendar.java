package com.valdador.pwfl.calendar;

import com.valdador.pwfl.administration.user.User;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.SuperBuilder;

/**
 * Common part of all calendar kinds (user, process, view, external, default): a calendar is known
 * either by its id or, when reached through a share link, by the link id alone.
 */
@Getter
@Setter
@SuperBuilder
public abstract class Calendar {

    private Long id;
    private String shareLinkId;
    private String name;
    private User owner;
    private String color;

    protected Calendar(Long id) {
        this.id = id;
    }

    protected Calendar(String shareLinkId) {
        this.shareLinkId = shareLinkId;
    }

    public abstract CalendarType getCalendarType();
}
