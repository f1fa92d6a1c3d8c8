/*
 * Maps notification recipients between entity and DTO form, carrying type, value and exclusion
 * flag, with the recipient value as display value. Export keeps the notification id and the input
 * order; import leaves that id off the new row.
 */
package com.valdador.pwfl.configuration.workflow.process;

import com.valdador.pwfl.configuration.dto.workflow.process.ConfigurationDtoProcessNotificationRecipient;
import com.valdador.pwfl.notification.NotificationRecipientTable;

import java.util.List;
import java.util.stream.Collectors;

/**
 * Converts notification recipients; the notification id is set again by the importer.
 */
public class ConfigurationDtoProcessNotificationRecipientConverter {

    public static List<ConfigurationDtoProcessNotificationRecipient> convertToDto(List<NotificationRecipientTable> recipients) {
        return recipients.stream()
                .map(ConfigurationDtoProcessNotificationRecipientConverter::convertToDto)
                .collect(Collectors.toList());
    }

    public static ConfigurationDtoProcessNotificationRecipient convertToDto(NotificationRecipientTable recipient) {
        ConfigurationDtoProcessNotificationRecipient dto = new ConfigurationDtoProcessNotificationRecipient();
        dto.getMetadata().setDisplayValue(recipient.getRecipientVal());
        // The notification id is exported so that recipients can be grouped under their
        // notification by id.
        dto.setNotificationdefid(recipient.getNotificationDefId());
        dto.setRecipientType(recipient.getRecipientType());
        dto.setRecipientVal(recipient.getRecipientVal());
        dto.setRecipientExcluded(recipient.getRecipientExcluded());
        return dto;
    }

    public static NotificationRecipientTable convertToEntity(ConfigurationDtoProcessNotificationRecipient dto) {
        NotificationRecipientTable recipient = new NotificationRecipientTable();
        // The notification id is not copied back, so the new row is tied to no notification until
        // an id is set on it.
        recipient.setRecipientType(dto.getRecipientType());
        recipient.setRecipientVal(dto.getRecipientVal());
        recipient.setRecipientExcluded(dto.getRecipientExcluded());
        return recipient;
    }
}
