/*
 * Two constants, NORMAL and OCCUPIED, for an event's display value.
 */
package com.valdador.pwfl.calendar.event;

public enum EventDisplay {
    NORMAL,
    OCCUPIED
}
