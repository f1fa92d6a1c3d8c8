/*
 * Places one process variable on an activity; position is a boxed Integer, so it stays null when
 * never set.
 */
package com.valdador.pwfl.configuration.dto.workflow.process;

import com.valdador.pwfl.configuration.dto.ConfigurationDtoConfigObject;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Configuration transfer node: process field.
 */
@Getter
@Setter
@NoArgsConstructor
public class ConfigurationDtoProcessField extends ConfigurationDtoConfigObject {

    private String activityDefId;
    private String variableId;
    private Integer position;
}
