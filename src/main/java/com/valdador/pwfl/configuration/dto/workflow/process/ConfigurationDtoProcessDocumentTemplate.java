/*
 * Names one document template of a process; templateName is the only state added to the base
 * config object.
 */
package com.valdador.pwfl.configuration.dto.workflow.process;

import com.valdador.pwfl.configuration.dto.ConfigurationDtoConfigObject;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Configuration transfer node: process document template.
 */
@Getter
@Setter
@NoArgsConstructor
public class ConfigurationDtoProcessDocumentTemplate extends ConfigurationDtoConfigObject {

    private String templateName;
}
