/*
 * Describes one notification: subject, condition, recipient flags and template path. The export
 * keeps it only when an activity row of the process names its id, rewrites templatePath to a file
 * under that process's folder, and refills activities and recipients.
 */
package com.valdador.pwfl.configuration.dto.workflow.process;

import com.valdador.pwfl.configuration.dto.ConfigurationDtoConfigObject;
import com.valdador.pwfl.configuration.dto.ConfigurationDtoEditableProperty;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Configuration transfer node: process notification.
 */
@Getter
@Setter
@NoArgsConstructor
public class ConfigurationDtoProcessNotification extends ConfigurationDtoConfigObject {

    /**
     * Compared as a string, through toString(), with notificationDefId in activity and recipient
     * rows.
     */
    private Long id;
    private String name;
    private String subject;
    private ConfigurationDtoEditableProperty templatePath;
    private String conditionType;
    private String conditionVarName;
    private String conditionVal;
    private Boolean recipientPerformer;
    private Boolean dontSendOnWeekends;
    private Boolean dontSendOnHolidaysAndDaysOff;
    private ConfigurationDtoProcessNotificationActivitiesContainer activities = new ConfigurationDtoProcessNotificationActivitiesContainer();
    private ConfigurationDtoProcessNotificationRecipientsContainer recipients = new ConfigurationDtoProcessNotificationRecipientsContainer();
}
