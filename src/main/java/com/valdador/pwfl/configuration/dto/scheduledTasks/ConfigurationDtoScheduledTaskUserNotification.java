/*
 * One user, by userId, to notify for a scheduled task; nothing else is added to
 * ConfigurationDtoConfigObject.
 */
package com.valdador.pwfl.configuration.dto.scheduledTasks;

import com.valdador.pwfl.configuration.dto.ConfigurationDtoConfigObject;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Configuration transfer node: scheduled task user notification.
 */
@Getter
@Setter
@NoArgsConstructor
public class ConfigurationDtoScheduledTaskUserNotification extends ConfigurationDtoConfigObject {

    private String userId;
}
