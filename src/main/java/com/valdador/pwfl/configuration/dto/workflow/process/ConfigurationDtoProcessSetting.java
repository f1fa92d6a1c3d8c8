/*
 * One process setting: a field name and value for a task type name, all kept as plain strings with
 * no parsing or checks.
 */
package com.valdador.pwfl.configuration.dto.workflow.process;

import com.valdador.pwfl.configuration.dto.ConfigurationDtoConfigObject;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Configuration transfer node: process setting.
 */
@Getter
@Setter
@NoArgsConstructor
public class ConfigurationDtoProcessSetting extends ConfigurationDtoConfigObject {

    private String taskTypeName;
    private String processFieldName;
    private String processFieldValue;
}
