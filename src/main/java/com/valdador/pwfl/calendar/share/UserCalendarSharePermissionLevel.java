/*
 * Permission levels a user calendar share can carry: VIEW_ONLY or ADD_EVENTS.
 */
package com.valdador.pwfl.calendar.share;

public enum UserCalendarSharePermissionLevel {

    VIEW_ONLY, ADD_EVENTS;
}
