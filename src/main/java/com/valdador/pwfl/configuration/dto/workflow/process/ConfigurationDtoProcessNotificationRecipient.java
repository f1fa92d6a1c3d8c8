/*
 * One recipient row of a notification, with its type, value and exclusion all kept as strings.
 */
package com.valdador.pwfl.configuration.dto.workflow.process;

import com.valdador.pwfl.configuration.dto.ConfigurationDtoConfigObject;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Configuration transfer node: process notification recipient.
 */
@Getter
@Setter
@NoArgsConstructor
public class ConfigurationDtoProcessNotificationRecipient extends ConfigurationDtoConfigObject {

    /**
     * The export matches this field, spelled as it stands, against the notification id's
     * toString().
     */
    private String notificationdefid;
    private String recipientType;
    private String recipientVal;
    private String recipientExcluded;
}
