/*
 * One positional argument of a scheduled task, given as type and value strings. Lombok's builder
 * and all-args constructor set only these three fields, and the superclass is built through its
 * no-argument constructor.
 */
package com.valdador.pwfl.configuration.dto.scheduledTasks;

import com.valdador.pwfl.configuration.dto.ConfigurationDtoConfigObject;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Configuration transfer node: scheduled task parameter.
 */
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class ConfigurationDtoScheduledTaskParameter extends ConfigurationDtoConfigObject {

    private Integer parameterPosition;
    private String parameterType;
    private String parameterValue;
}
