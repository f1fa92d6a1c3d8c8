/*
 * Kinds of event notification email, each mapped to at most one builder.
 */
package com.valdador.pwfl.calendar.event.notification.builder;

public enum EventNotificationEmailType {
    INVITATION,
    CANCELLATION,
    CANCELLATION_RESOURCE_DEACTIVATION,
    UPDATE
}
