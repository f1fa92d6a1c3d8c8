package com.valdador.pwfl.calendar.event.notification.builder;

import com.valdador.pwfl.administration.email.EmailMessage;

/**
 * One implementation exists per EventNotificationEmailType; each casts the base params to its own
 * subtype.
 */
public interface EventNotificationEmailBuilder {

    /**
     * Determine which {@link EventNotificationEmailType event notification email type} this builder handles.
     *
     * @return type of email that this builder creates
     */
    EventNotificationEmailType emailType();

    /**
     * Build email message from template parametrized with information from the event and its changes.
     *
     * @param params notification email params
     * @return built email with parametrized template, ready to be sent
     */
    EmailMessage buildEmailMessage(final EmailBuilderParams params);

}
