/*
 * Converts notification definitions between entity and DTO form. On export the stored id is kept
 * and the template path is wrapped in an editable property; on import the path is unwrapped and
 * the id is dropped. The list method keeps the input order without sorting. Conditions, recipient
 * performer and send-day flags are copied unchanged in both directions.
 */
package com.valdador.pwfl.configuration.workflow.process;

import com.valdador.pwfl.configuration.dto.ConfigurationDtoEditableProperty;
import com.valdador.pwfl.configuration.dto.workflow.process.ConfigurationDtoProcessNotification;
import com.valdador.pwfl.notification.NotificationDefTable;

import java.util.List;
import java.util.stream.Collectors;

/**
 * Converts notification definitions; activities and recipients are added by the exporter.
 */
public class ConfigurationDtoProcessNotificationConverter {

    public static List<ConfigurationDtoProcessNotification> convertToDto(List<NotificationDefTable> notifications) {
        return notifications.stream()
                .map(ConfigurationDtoProcessNotificationConverter::convertToDto)
                .collect(Collectors.toList());
    }

    public static ConfigurationDtoProcessNotification convertToDto(NotificationDefTable notification) {
        ConfigurationDtoProcessNotification dto = new ConfigurationDtoProcessNotification();
        dto.getMetadata().setDisplayValue(notification.getName());
        // The id is exported because activity links and recipients refer to a notification by this
        // id.
        dto.setId(notification.getId());
        dto.setName(notification.getName());
        dto.setSubject(notification.getSubject());
        // A new property is built even for a null path, so the DTO always holds a property object
        // and only its value can be null.
        dto.setTemplatePath(new ConfigurationDtoEditableProperty(notification.getTemplatePath()));
        dto.setConditionType(notification.getConditionType());
        dto.setConditionVarName(notification.getConditionVarName());
        dto.setConditionVal(notification.getConditionVal());
        dto.setRecipientPerformer(notification.getRecipientPerformer());
        // These flags pass through unchanged, null included, whereas the document view converter
        // turns null into false.
        dto.setDontSendOnWeekends(notification.getDontSendOnWeekends());
        dto.setDontSendOnHolidaysAndDaysOff(notification.getDontSendOnHolidaysAndDaysOff());
        return dto;
    }

    /**
     * A new, unsaved notification definition: the id is not carried over.
     */
    public static NotificationDefTable convertToEntity(ConfigurationDtoProcessNotification dto) {
        NotificationDefTable notification = new NotificationDefTable();
        notification.setName(dto.getName());
        notification.setSubject(dto.getSubject());
        // A DTO without a path property yields a null path instead of a NullPointerException.
        notification.setTemplatePath(dto.getTemplatePath() != null ? dto.getTemplatePath().getValue() : null);
        notification.setConditionType(dto.getConditionType());
        notification.setConditionVarName(dto.getConditionVarName());
        notification.setConditionVal(dto.getConditionVal());
        notification.setRecipientPerformer(dto.getRecipientPerformer());
        notification.setDontSendOnWeekends(dto.getDontSendOnWeekends());
        notification.setDontSendOnHolidaysAndDaysOff(dto.getDontSendOnHolidaysAndDaysOff());
        return notification;
    }
}
