/*
 * Pairs a process variable with a type string; the replacements container adds its own separate
 * replacementTypeValue.
 */
package com.valdador.pwfl.configuration.dto.workflow.process;

import com.valdador.pwfl.configuration.dto.ConfigurationDtoConfigObject;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Configuration transfer node: process replacement.
 */
@Getter
@Setter
@NoArgsConstructor
public class ConfigurationDtoProcessReplacement extends ConfigurationDtoConfigObject {

    private String variableId;
    private String type;
}
