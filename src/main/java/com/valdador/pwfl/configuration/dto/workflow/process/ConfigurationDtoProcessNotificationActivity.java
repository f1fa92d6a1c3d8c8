/*
 * One link row between a notification, a process and an activity; the export filters these rows by
 * processDefId and notificationDefId to pick notifications and their activities.
 */
package com.valdador.pwfl.configuration.dto.workflow.process;

import com.valdador.pwfl.configuration.dto.ConfigurationDtoConfigObject;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Configuration transfer node: process notification activity.
 */
@Getter
@Setter
@NoArgsConstructor
public class ConfigurationDtoProcessNotificationActivity extends ConfigurationDtoConfigObject {

    private String notificationDefId;
    private String processDefId;
    private String activityDefId;
}
