/*
 * One header field entry with a type and an Integer position, both left null by the no-arg
 * constructor.
 */
package com.valdador.pwfl.configuration.dto.workflow.process;

import com.valdador.pwfl.configuration.dto.ConfigurationDtoConfigObject;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Configuration transfer node: process header field.
 */
@Getter
@Setter
@NoArgsConstructor
public class ConfigurationDtoProcessHeaderField extends ConfigurationDtoConfigObject {

    private String type;
    private Integer position;
}
