/*
 * Closed set of things a calendar set can be shared with: only User and Group.
 */
package com.valdador.pwfl.calendar.calendarSet.domain.share;

public sealed interface ShareTarget permits User, Group {

    String name();

}
