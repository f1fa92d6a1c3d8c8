/*
 * Invitation states; EventValidator gives each new participant UNKNOWN.
 */
package com.valdador.pwfl.calendar.event;

public enum EventInvitationStatus {
    UNKNOWN,
    ACCEPTED,
    DECLINED
}
