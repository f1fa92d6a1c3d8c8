package com.valdador.pwfl.calendar;

/**
 * Declaration order does not rank privilege (OWNED precedes VIEW_ONLY), so compare constants,
 * never ordinals.
 */
public enum UserCalendarAccessLevel {
    /**
     * User has no access to calendar
     */
    NONE,
    /**
     * User is calendar owner.
     */
    OWNED,
    /**
     * Read-only access to the calendar. Items can't be modified or added.
     */
    VIEW_ONLY,
    /**
     * Allows to add events to the calendar.
     */
    ADD_EVENTS
}
