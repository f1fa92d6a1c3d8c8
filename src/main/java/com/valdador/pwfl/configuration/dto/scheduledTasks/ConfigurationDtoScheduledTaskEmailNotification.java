/*
 * One email address to notify for a scheduled task, carried on top of ConfigurationDtoConfigObject
 * with nothing else added.
 */
package com.valdador.pwfl.configuration.dto.scheduledTasks;

import com.valdador.pwfl.configuration.dto.ConfigurationDtoConfigObject;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Configuration transfer node: scheduled task email notification.
 */
@Getter
@Setter
@NoArgsConstructor
public class ConfigurationDtoScheduledTaskEmailNotification extends ConfigurationDtoConfigObject {

    private String email;
}
