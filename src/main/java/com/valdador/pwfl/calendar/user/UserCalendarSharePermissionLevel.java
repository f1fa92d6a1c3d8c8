/*
 * The permission a calendar share grants: view only or adding events.
 */
package com.valdador.pwfl.calendar.user;

public enum UserCalendarSharePermissionLevel {
    VIEW_ONLY,
    ADD_EVENTS
}
